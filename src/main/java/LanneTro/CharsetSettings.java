/*
 * Holds a two-part charset setting used to turn bytes into text and text into bytes through the
 * ByteUtils2 helpers it extends. A mode (0 default, 1 Japanese), chosen from the default locale or
 * set directly, fills in a primary and a fallback charset plus a list of candidate names, and
 * setCharsetSpec can later overwrite the pair from a "primary/fallback" string. decodeText reads
 * with the primary charset and encode writes with the fallback one, and each uses the default
 * conversion when its charset is unset or empty.
 */
package LanneTro;

import java.util.Locale;
import java.util.Vector;

/** package */ class CharsetSettings
    extends ByteUtils2
{
    private int mode;
    private String primaryCharset;
    private String fallbackCharset;
    private Vector charsetList;

    private static Vector defaultCharsets;

    static {
        defaultCharsets = new Vector();
        defaultCharsets.addElement("");
        defaultCharsets.addElement("US-ASCII");

    }

    /**
     * Only when detectLocale is true is setMode called; with false, mode stays 0 but both charsets
     * stay null and charsetList stays empty, unlike an explicit setMode(0). Only Locale.JAPAN or
     * Locale.JAPANESE selects mode 1.
     */
    public CharsetSettings(boolean detectLocale)
    {
        charsetList = new Vector();

        if (detectLocale) {
            Locale locale = Locale.getDefault();
            if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
                setMode(1);
            } else {
                setMode(0);
            }
        }
    }

    public CharsetSettings()
    {
        this(true);
    }


    /** package */ void setMode(int mode)
    {
        // only modes 0 (default) and 1 (Japanese) are known
        this.mode = ((mode >= 0) && (mode < 2)) ? mode : 0;

        // Each call rebuilds the list and resets both charsets, so a spec set earlier with
        // setCharsetSpec is discarded; an out-of-range value such as 5 is treated as 0.
        charsetList = new Vector();

        switch (this.mode) {

        case 0:
            this.primaryCharset = null;
            this.fallbackCharset = null;
            charsetList.addElement("");
            charsetList.addElement("US-ASCII");
            break;

        case 1:
            this.primaryCharset = "";
            this.fallbackCharset = "ISO-2022-JP";
            charsetList.addElement("");
            charsetList.addElement("US-ASCII");
            charsetList.addElement("ISO-2022-JP");
            break;
        }
    }

    /** package */ int getMode()
    {
        return mode;
    }

    /** package */ String getCharsetSpec()
    {
        // Rebuilds the form that setCharsetSpec reads: primary "UTF-8" and fallback "US-ASCII"
        // give "UTF-8/US-ASCII", while a fallback that is empty or equal to the primary is left
        // out, so the pair "X", "X" gives just "X".
        String spec = (primaryCharset == null)
            ? "" : primaryCharset;

        if ((fallbackCharset != null) && (fallbackCharset.length() > 0) && !spec.equals(fallbackCharset)) {
            if (spec.length() > 0) {
                spec += "/";
            }
            spec += fallbackCharset;
        }

        return spec;
    }

    /** package */ void setCharsetSpec(String spec)
    {
        int idx;

        if (spec == null) {
            spec = "";
        }

        // Only the first slash splits, so "A/B/C" gives primary "A" and fallback "B/C"; with no
        // slash both parts get the whole spec, and getCharsetSpec then returns it unchanged.
        idx = spec.indexOf("/");
        primaryCharset = (idx == -1) ? spec : spec.substring(0, idx);
        fallbackCharset = (idx == -1) ? spec : spec.substring(idx + 1);

    }

    /** package */ void setEncoding(String spec) { setCharsetSpec(spec); }

    /** package */ String getEncoding() { return getCharsetSpec(); }

    /** package */ String getPrimaryCharset()
    {
        return (primaryCharset == null)
            ? "" : primaryCharset;
    }

    /** package */ String getFallbackCharset()
    {
        return (fallbackCharset == null)
            ? "" : fallbackCharset;
    }

    /** package */ String decodeText(byte[] data)
    {
        // Uses the primary charset only, while encode uses the fallback, so a spec "A/B" reads
        // with A and writes with B.
        return ((primaryCharset != null) && (primaryCharset.length() > 0))
            ? bytesToString(data, primaryCharset)
            : bytesToStringDefault(data);
    }

    /** package */ byte[] encode(String data)
        throws ConfigException
    {
        return ((fallbackCharset != null) && (fallbackCharset.length() > 0))
            ? stringToBytes(data, fallbackCharset)
            : stringToBytesDefault(data);
    }
}
