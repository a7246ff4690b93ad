package LanneTro;

/**
 * Tells text from binary data.
 */
class TextDetector {

    /** True when the length bytes at offset are printable ASCII, tabs and line breaks only. */
    public static boolean isAsciiText(byte[] b, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            int c = b[i] & 0xff;
            if ((c < 32 && c != 9 && c != 10 && c != 13) || c > 126)
                return false;
        }
        return true;
    }
}
