package LanneTro;

/**
 * Represents 3 strings grouped together
 *
 */
public class Triple2 {

    /**
     * All three fields are public and start as null.
     */
    public String first;
    public String second;
    public String third;

}
