/*
 * Mutable name and text pair whose text grows by appended words separated by single spaces.
 */
package LanneTro;

public class TextPair extends PathNodeBase {
    private String name = "";
    private String text = "";

    public TextPair() {
        this("", "");
    }

    public TextPair(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * No space goes before the first word, so appending a then b gives "a b".
     */
    public void appendWord(String word) {
        if (text.length() > 0)
            text += ' ';

        text += word;
    }

    public void appendValue(String word) { appendWord(word); }

    public void appendText(String sb, boolean space) {
        // With space false, the piece is joined on directly.
        if (text.length() > 0 && space)
            text += ' ';

        text += sb;
    }
    public boolean nameEquals(String name) {
        // Compares ignoring case; a null argument throws NullPointerException.
        return name.equalsIgnoreCase(this.name);
    }
}
