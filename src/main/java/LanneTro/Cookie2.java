/*
 * Represents one HTTP cookie. parse builds it from a header string through CookieToken, taking the
 * first token as name and value and looking up expires, domain, path and the secure flag among the
 * tokens. Equality goes by name, domain and path, so the value and expiry do not affect matching.
 */
package LanneTro;

import java.util.Vector;

public class Cookie2 extends PathNodeBase {
    private String name;
    private String value;
    private String expires;
    private String domain;
    private String path;
    private boolean secure;
    private boolean discard;

    /**
     * Returns null when the input yields no tokens; a parsed cookie always has discard set to
     * false.
     */
    public static Cookie2 parse(String input) {
        Vector tokens = CookieToken.parseAll(input);
        if (tokens.size() > 0) {
            CookieToken first = (CookieToken) tokens.elementAt(0);
            String name = first.getName();
            String value = first.getValue();
            String expires = CookieToken.findValue(tokens, "expires");
            String domain = CookieToken.findValue(tokens, "domain");
            String path = CookieToken.findValue(tokens, "path");
            boolean secure = CookieToken.hasFlag(tokens, "secure");
            return new Cookie2(name, value, expires, domain, path, secure, false);
        }
        return null;
    }

    /**
     * Constructed cookies default to empty strings and no secure flag, and have discard set to
     * true, unlike parsed ones.
     */
    public Cookie2() {
        this("", "", "", "", "", false, true);
    }

    public Cookie2(String name, String value) {
        this(name, value, "", "", "", false, true);
    }

    public Cookie2(String name, String value, String expires, String domain, String path, boolean secure, boolean discard) {
        this.name = name;
        this.value = value;
        this.expires = expires;
        this.domain = domain;
        this.path = path;
        this.secure = secure;
        this.discard = discard;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public String getExpires() {
        return this.expires;
    }

    public String getDomain() {
        return this.domain;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDiscard() {
        return this.discard;
    }

    @Override
    public boolean equals(Object object) {
        // A String argument is compared against the name only.
        if (object instanceof String) {
            return this.name.equals(object);
        }
        if (object instanceof Cookie2) {
            Cookie2 cookie = (Cookie2) object;
            // Two cookies match when name, domain and path agree; value, expiry and flags are
            // ignored, so a cookie with a new value still counts as equal to the old one.
            return this.name.equals(cookie.name) && this.domain.equals(cookie.domain) && this.path.equals(cookie.path);
        }
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // The hash follows the name, which every equal cookie (or name String) shares.
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        // Renders only name=value without the attributes; a cookie named sid with value 42 prints
        // sid=42.
        return this.name + "=" + this.value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
