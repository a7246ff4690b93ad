package GardeZa;

/**
 * Holds the buffer that a request URL is built into.
 */
public class UrlContainer {
    private TextBuffer urlBuffer = new TextBuffer();

    public TextBuffer getUrlBuffer() {
        return urlBuffer;
    }
}
