package LanneTro;

/**
 * Receives one configuration call made of two strings and three flags.
 */
public interface Configurable extends PartHandler {
    void configure(String var1, String var2, boolean var3, boolean var4, boolean var5);
}
