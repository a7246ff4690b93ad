/*
 * Maps attribute access onto the cookies of the current request and response, under the item name
 * _cookies. A name "domain:key" stands for the stored cookie "domain___key" with the domain
 * lowercased, and a plain name stands for the cookie itself. resolveAttribute reads request
 * cookies, setValue adds response cookies, and listMatches turns stored names back into the colon
 * form. filter returns a fresh jar for the same session, whose domain pattern narrows what
 * listMatches returns.
 */
package GardeZa;

import java.util.Vector;

class CookieJar extends TempAttributeItem {

    public static final String COOKIE_KEY = "_cookies";

    private static final String SEPARATOR = "___";

    /**
     * Wildcard pattern that every listed name must also match; the default * lets all names
     * through.
     */
    public String domain = "*";
    private RequestScope store = null;

    private RequestContext session = null;

    public CookieJar(RequestContext sess) {
        this.itemName = "_cookies";

        // The request scope is fetched once, when the jar is built.
        this.store = RequestContext2.current();

        this.session = sess;
    }

    @Override
    public RsbItem filter(String key, boolean rInter) {
        CookieJar jar = new CookieJar(this.session);

        jar.domain = key;

        return jar;
    }

    @Override
    public String resolveAttribute(String name, boolean canUpdateCache) {
        String domain = "";
        String key = name;
        String key2 = "";

        int pos = name.indexOf(':');
        if (pos != -1) {
            // Only the domain part is lowercased, so Site:Id reads the cookie site___Id.
            domain = name.substring(0, pos).toLowerCase();
            key = name.substring(pos + 1);
        }

        if (domain.length() <= 0) {
            // A plain name reads the cookie directly; a missing cookie leaves the result empty,
            // the same as in the domain branch.
            if (this.store.getRequestValues().getCookie(key) != null) key2 = this.store.getRequestValues().getCookie(key);
        } else {
            key2 = this.store.getRequestValues().getCookie(domain + "___" + key);
            if (key2 == null) {
                key2 = "";
            }
        }

        return key2;
    }

    @Override
    public Vector listMatches(String filter, boolean canUpdateCache) {
        // A null filter matches everything.
        if (filter == null) filter = "*";

        Vector<String> items = new Vector();
        String ikey;

        if (this.store != null)
        {
            String[] keys = this.store.getRequestValues().getCookieNames();

            for (int i = 0; i < keys.length; i++)
            {
                // Only the first separator is turned into a colon, and only when it is not at the
                // start. So site___a___b lists as site:a___b, while ___x stays ___x.
                if (keys[i].indexOf("___") != -1 && keys[i].indexOf("___") != 0) {
                    ikey = keys[i].replaceFirst("___", ":");
                } else {
                    ikey = keys[i];
                }

                // A name must match both the caller's filter and the jar's domain pattern.
                if (WildcardMatch.matches(ikey, filter) && WildcardMatch.matches(ikey, this.domain))
                {
                    items.add(ikey);
                }
            }
        }
        return items;
    }

    @Override
    public void setValue(String key, String newValue) {
        String sessionKey = "";
        String realKey = key;

        int pos = key.indexOf(':');
        if (pos != -1) {
            sessionKey = key.substring(0, pos).toLowerCase();
            realKey = key.substring(pos + 1);
        }

        // Without a request scope, the write is dropped silently.
        if (this.store != null) {
            if (sessionKey.length() <= 0) {
                this.store.getResponseValues().addCookie(realKey, newValue);
            } else {
                this.store.getResponseValues().addCookie(sessionKey + "___" + realKey, newValue);
            }
        }
    }
}
