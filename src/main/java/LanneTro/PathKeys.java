package LanneTro;

/**
 * Keys used to exchange path data.
 */
class PathKeys {

    /**
     * Variable to store Path.
     */
    public static final String PATH = "path";

    /**
     * Variable to store File Path.
     */
    public static final String FILE_PATH = "filepath";

    /**
     * Variable to store App Path.
     */
    public static final String APP_PATH = "apppath";

    /**
     * Variable to store the found flag.
     */
    public static final String IS_FOUND = "isfound";
}
