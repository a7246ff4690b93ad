/*
 * Keeps a path segment's text and classifies it once, in the constructor. Text that starts with
 * '[' and has a ']' after position 0 is kind 1, whatever the flag. Otherwise the bare flag gives
 * kind 0, and anything else is kind 2.
 */
package LanneTro;

class BracketSpec extends PathNodeBase {
    private String text = "";
    private int kind = 5;

    public BracketSpec(String text, boolean bare) {
        this.text = text;
        this.kind = classify(text, bare);
    }

    public String getText() {
        return this.text;
    }

    public boolean isBracketed() {
        return this.kind == 1;
    }

    public boolean isPlain() {
        return this.kind == 0;
    }

    private static int classify(String text, boolean bare) {
        if (!StringUtil5.isNullOrEmpty(text) && text.charAt(0) == '[' && text.indexOf(93) > 0) {
            return 1;
        }
        if (bare) {
            return 0;
        }
        return 2;
    }
}
