package com.daldario.client.utils;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Makes the ids of messages, clients, producers and consumers.
 */
public class MessageIdUtils {

    /**
     * A message id: 32 random hex digits.
     */
    public static String createMessageId() {
        return getRandomUUID(32);
    }

    /**
     * A random string of hex digits of the given length.
     */
    public static String getRandomUUID(int length) {
        // Each UUID gives 32 hex digits, so the loop runs ceil(length / 32) times. For example, 40
        // digits take 2 UUIDs and drop 24 of them. A length of 0 gives an empty string.
        StringBuilder sb = new StringBuilder(length + 32);
        while (sb.length() < length) {
            sb.append(UUID.randomUUID().toString().replace("-", ""));
        }
        return sb.substring(0, length);
    }

    /**
     * A default client id: 8 digits, the first not 0.
     */
    public static String generateNumber() {
        // The upper bound is exclusive, so the range is 10000000 to 99999999, always 8 digits.
        return String.valueOf(ThreadLocalRandom.current().nextInt(10000000, 100000000));
    }

    /**
     * The session identifier a client instance registers with; unique per instance.
     */
    public static long createClientIdentifier() {
        return SnowflakeIdGenerator.getInstance().nextId();
    }
}
