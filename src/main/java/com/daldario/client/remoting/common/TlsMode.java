package com.daldario.client.remoting.common;

/**
 * How TLS is used: not at all, accepted beside plain connections, or required.
 */
public enum TlsMode {
    DISABLED("disabled"),
    PERMISSIVE("permissive"),
    ENFORCING("enforcing");

    private final String name;

    TlsMode(String name) {
        this.name = name;
    }

    /**
     * The mode of that name; an unknown name gives PERMISSIVE.
     */
    public static TlsMode parse(String mode) {
        for (TlsMode tlsMode : values()) {
            // The match is exact and case-sensitive; a null name matches nothing and so gives
            // PERMISSIVE.
            if (tlsMode.name.equals(mode)) {
                return tlsMode;
            }
        }
        return PERMISSIVE;
    }
}
