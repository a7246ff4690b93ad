/*
 * Parses an element selector such as "name", "name[3]", "name[@attr=value]" or "@attr=value" into
 * a name (remainder), a positive count, or an attribute name and value (sectionA and sectionB).
 * parse returns 0 on success and 1 on a malformed spec, and resets all state first, so the query
 * methods describe only the last spec parsed. matchesName and matchesSections then test an Element
 * against the stored parts.
 */
package LanneTro;

class SpecParser {
    private TextBuffer3 sectionA = new TextBuffer3();
    private TextBuffer3 sectionB = new TextBuffer3();
    private TextBuffer3 remainder = new TextBuffer3();
    private int count;

    public SpecParser() {
        reset();
    }

    public void reset() {
        // -1 marks "no count"; only positive values are ever kept.
        this.count = -1;
        this.sectionA.clear();
        this.sectionB.clear();
        this.remainder.clear();
    }

    private void cutRange(TextBuffer3 value, int from, int to) {
        value.keepRange(from, to);
    }

    private void cutFrom(TextBuffer3 value, int from) {
        value.keepFrom(from);
    }

    public int parse(String value) {
        reset();
        TextBuffer3 sb = new TextBuffer3();
        sb.set(value);
        // A spec that starts with '@' is an attribute test with no name.
        if (sb.startsWith("@")) {
            return parseAssign(sb.getValue());
        }
        int t1 = sb.indexOf("[");
        int t2 = sb.indexOf("]");
        // "item[2]" gives remainder "item" and count 2; "item[@id=5]" gives remainder "item" and
        // attribute id equal to 5.
        if (t1 >= 0 && t2 > t1) {
            TextBuffer3 se = new TextBuffer3();
            this.remainder.set(value);
            cutRange(this.remainder, 0, t1);
            this.remainder.trim();
            se.set(value);
            cutRange(se, t1 + 1, t2);
            se.trim();
            cutFrom(sb, t2 + 1);
            sb.trim();
            // Text after ']', as in "a[1]x", makes the spec invalid and clears the name.
            if (sb.length() > 0) {
                this.remainder.clear();
                return 1;
            } else if (se.startsWith("@")) {
                return parseAssign(se.getValue());
            } else {
                return parseCount(se.getValue());
            }
        } else if (t1 >= 0 || t2 >= 0) {
            return 1;
        } else {
            // With no brackets, the whole trimmed text is the name.
            this.remainder.set(value);
            this.remainder.trim();
            return 0;
        }
    }

    public boolean hasCount() {
        return this.count > 0;
    }

    public boolean hasBoth() {
        return this.sectionA.length() > 0 && this.sectionB.length() > 0;
    }

    public boolean hasRemainder() {
        return this.remainder.length() > 0;
    }

    public String getRemainder() {
        return this.remainder.getValue();
    }

    public int getCount() {
        return this.count;
    }

    public boolean matchesSections(Element elem) {
        TextBuffer3 sb = new TextBuffer3();
        // True only when the element has an attribute named sectionA and its value equals
        // sectionB.
        return elem.getAttribute(this.sectionA.getValue(), sb) && sb.isEqualTo(this.sectionB.getValue());
    }

    public boolean matchesName(Element elem) {
        // Also matches a prefixed name: remainder "item" matches "ns:item", but not "item" with a
        // bare ":" in front, because the suffix must be shorter than the name.
        if (this.remainder.equals(elem.getName())) {
            return true;
        }
        TextBuffer3 name = new TextBuffer3();
        name.append(elem.getName());
        TextBuffer3 suffix = new TextBuffer3();
        suffix.append(":");
        suffix.append(this.remainder.getValue());
        if (suffix.length() >= name.length() || !name.endsWith(suffix.getValue())) {
            return false;
        }
        return true;
    }

    private int parseAssign(String value) {
        TextBuffer3 sb = new TextBuffer3();
        sb.set(value);
        if (sb.startsWith("@")) {
            // '=' must come after the '@'; "@id = 5" gives sectionA "id" and sectionB "5".
            int p = sb.indexOfChar('=');
            if (p > 0) {
                this.sectionA.set(sb.getValue());
                this.sectionB.set(sb.getValue());
                cutRange(this.sectionA, 1, p);
                cutFrom(this.sectionB, p + 1);
                this.sectionA.trim();
                this.sectionB.trim();
                return 0;
            }
        }
        // A failed assignment leaves both sections empty, so hasBoth is false.
        this.sectionA.clear();
        this.sectionB.clear();
        return 1;
    }

    private int parseCount(String value) {
        TextBuffer3 sb = new TextBuffer3();
        sb.set(value);
        // A value that is not above zero resets count to -1 and fails.
        this.count = sb.toInt();
        if (this.count > 0) {
            return 0;
        }
        this.count = -1;
        return 1;
    }
}
