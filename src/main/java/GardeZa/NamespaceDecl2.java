/*
 * Holds one XML namespace prefix declaration as a prefix, a URI and the rebuilt xmlns:prefix="uri"
 * text. The declaration is built either from a prefix and URI through declarePrefix or by parsing
 * a declaration string. Both entry points clear all three fields first, and any input they reject
 * leaves all three null.
 */
package GardeZa;

class NamespaceDecl2 {
    String prefix = null;
    String declaration = null;
    String uri = null;

    public NamespaceDecl2() {
    }

    public NamespaceDecl2(String line) {
        parseDeclaration(line);
    }

    public String declarePrefix(String pref, String u) {
        clearState();
        // Null or empty prefix or URI is rejected with null, and the state stays cleared.
        if (pref == null || u == null || pref.equals("") || u.equals("")) {
            return null;
        }
        this.prefix = pref;
        this.uri = u;
        this.declaration = "xmlns:" + this.prefix + "=\"" + this.uri + "\"";
        return this.declaration;
    }

    private void clearState() {
        this.prefix = null;
        this.declaration = null;
        this.uri = null;
    }

    public void parseDeclaration(String decl) {
        boolean processingPrefix = true;
        clearState();
        if (decl == null || decl.equals("")) {
            return;
        }
        int length = decl.length();
        // Requires at least one character after the six-character xmlns: marker; a bare "xmlns:"
        // is rejected.
        if (length <= 6 || !decl.substring(0, 6).equals("xmlns:")) {
            return;
        }
        int i = 6;
        while (i < length) {
            char c = decl.charAt(i);
            // After '=', an opening quote is skipped and the scan end is pulled in by one, so the
            // assumed closing quote is not copied. For xmlns:a="u" (length 11), '=' at index 7
            // moves i to 8 and the end to 10, so only index 9 is read and uri becomes u.
            if (c == '=') {
                if (i + 1 < length && decl.charAt(i + 1) == '\"') {
                    i++;
                    length--;
                }
                processingPrefix = false;
            } else if (processingPrefix) {
                if (this.prefix == null) {
                    this.prefix = "";
                }
                // Upper-case letters are lowered by adding the space character's code. Lower-case
                // letters and digits are kept, and any other character ends the scan. For example,
                // xmlns:A-b="u" stops at '-' with prefix a and no URI, so the state is cleared.
                if (c >= 'A' && c <= 'Z') {
                    this.prefix += (char) (c + ' ');
                } else if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                    this.prefix += c;
                } else {
                    break;
                }
            } else {
                if (this.uri == null) {
                    this.uri = "";
                }
                this.uri += c;
            }
            i++;
        }
        // Both parts must have received at least one character; otherwise nothing is kept.
        if (this.prefix == null || this.uri == null) {
            clearState();
        } else {
            this.declaration = "xmlns:" + this.prefix + "=\"" + this.uri + "\"";
        }
    }
}
