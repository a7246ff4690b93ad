package GardeZa;

/**
 * One segment of a JSON output path, sorted into bracketed (an array such as "[items]"), plain
 * (an object name in a path of several segments) or other.
 */
class QuotedIdentifier {
    private String text = "";
    /**
     * 0 = plain, 1 = bracketed, 2 = other.
     */
    private int kind = 2;

    public QuotedIdentifier(String text, boolean bare) {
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
        // Bracketed means it starts with '[' and holds a ']' after the first character.
        if (!StringUtil.isNullOrEmpty(text) && text.charAt(0) == '[' && text.indexOf(']') > 0) {
            return 1;
        }
        if (bare) {
            return 0;
        }
        return 2;
    }
}
