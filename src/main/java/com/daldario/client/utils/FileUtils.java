package com.daldario.client.utils;

import com.daldario.client.common.UtilAll;
import com.daldario.client.producer.SplitFileData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers for sending files in parts, downloading them and keeping a download's offset.
 */
public class FileUtils {

    /**
     * The bytes [start, end) of the file.
     */
    public static byte[] getFileData(File file, long start, long end) {
        // The cast truncates sizes above Integer.MAX_VALUE, so a range must stay under 2 GiB. An
        // end before start gives a negative size and throws NegativeArraySizeException.
        byte[] data = new byte[(int) (end - start)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            // readFully throws EOFException if the file ends before end, so partly filled data is
            // never returned.
            raf.readFully(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return data;
    }

    /**
     * The MD5 of the whole file, as lower-case hex.
     */
    public static String getFileMD5(File file) throws IOException {
        // A missing file has length 0, but opening it below still throws FileNotFoundException.
        return getFileMD5(file, 0, file.length());
    }

    /**
     * The MD5 of the bytes [start, end) of the file, as lower-case hex.
     */
    public static String getFileMD5(File file, long start, long end) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        // Hashing in 64 KiB chunks keeps memory use the same however large the range is.
        byte[] buffer = new byte[64 * 1024];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            long left = end - start;
            while (left > 0) {
                // Reads at most what is left of the range, so no byte at or past end reaches the
                // digest.
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                // read returns -1 at end of file; without this check the loop would never end on a
                // short file.
                if (read < 0) {
                    throw new IOException("file " + file + " ends before offset " + end);
                }
                md5.update(buffer, 0, read);
                left -= read;
            }
        }
        return UtilAll.byte2Hex(md5.digest());
    }

    /**
     * How many parts of at most splitSize bytes the file makes; an empty file is one part.
     */
    public static long getSplitFileNum(File file, long splitSize) {
        // Ceiling division: a 10-byte file with splitSize 4 gives (10 + 3) / 4 = 3 parts, and max
        // turns an empty file into 1 part. splitSize must be positive.
        return Math.max(1, (file.length() + splitSize - 1) / splitSize);
    }

    /**
     * The file cut into count parts of equal size (the last takes what is left), numbered from 0.
     */
    public static List<SplitFileData> getMultiSplitFileData(File file, int count) {
        long length = file.length();
        // Ceiling, so the parts always cover the file: length 10 with count 3 gives partSize 4 and
        // ranges [0,4), [4,8), [8,10). A count of 0 throws ArithmeticException.
        long partSize = (length + count - 1) / count;
        List<SplitFileData> parts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Clamped to length, so when there are more parts than bytes the trailing parts are
            // empty: length 3 with count 5 gives partSize 1, and parts 3 and 4 are both [3,3).
            long start = Math.min(length, i * partSize);
            parts.add(new SplitFileData(i, start, Math.min(length, start + partSize)));
        }
        return parts;
    }

    /**
     * The suffix of a file name with its dot (".txt"), or "" when it has none.
     */
    public static String getFileSuffix(String fileName) {
        // Only the last dot counts: "a.tar.gz" gives ".gz". A dot in a directory part of a path
        // would count too, and a null name throws.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /**
     * Appends the whole array at the channel's position; null or empty data writes nothing.
     */
    public static void writeFile(FileChannel fileChannel, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        try {
            // One write may take only part of the buffer, so this loops until every byte is
            // written.
            while (buffer.hasRemaining()) {
                fileChannel.write(buffer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Replaces the content of the file with the data (a download's offset).
     */
    public static void writeTempFile(String filePathAndName, byte[] data) throws IOException {
        // Files.write creates or truncates the file, so the old offset is replaced, not appended
        // to.
        Files.write(new File(filePathAndName).toPath(), data);
    }

    /**
     * The last non-empty line of the file read as a number (a download's offset); 0 when there is
     * none.
     */
    public static long getLastLine(File file, Charset charset) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), charset);
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (!lines.get(i).trim().isEmpty()) {
                // Only the last non-empty line counts, so offsets may be appended line by line. A
                // line that is not a number throws NumberFormatException.
                return Long.parseLong(lines.get(i).trim());
            }
        }
        return 0L;
    }
}
