package LanneTro;

final class Versions {

    /**
     * Both values must keep the "<major>.<minor>" shape so they can be split on the dot.
     */
    public static final String latestVersion = "1.1"; // Format: <major-version> "." <minor-version>
    public static final String oldVersion = "1.0"; // Format: <major-version> "." <minor-version>

    private Versions() {}
}
