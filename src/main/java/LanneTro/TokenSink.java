/*
 * Receiver for parse events: numbered lines, flag symbols, plain text, and long values with
 * ranges.
 */
package LanneTro;

public interface TokenSink {

    void onIndexedString(int lineno, String content);

    void onTextFlag(String symbol, boolean end);

    void onText(String content);

    void onLongFlags(long value, int startIndex, int endIndex, boolean[] meta);
}
