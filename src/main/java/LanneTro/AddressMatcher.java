package LanneTro;

/**
 * Matches client addresses against the entries of an allowed-clients list.
 */
class AddressMatcher {
    /**
     * True when the host matches the entry, which may hold the wildcards of a glob.
     */
    public static boolean matches(String host, String entry) {
        return GlobMatcher.matches(host, entry);
    }
}
