package LanneTro;

/**
 * Looks up localized texts.
 */
class LocalizedText {

    //--- PUBLIC METHODS ------------------------------------------------------

    /**
     * Resolves a text through {@link TextResolver}. Returns an empty string when the required flag is not enabled.
     *
     * @param tagID Tag ID.
     * @param stringID The string ID.
     * @return The localized string.
     */
    public static String getLocalizedText(String tagID, String stringID) {
        // The text is resolved under the fixed tag Integer.MIN_VALUE+1, with tagID passed as the
        // original string.
        return getLocalizedText(Integer.MIN_VALUE+1, tagID, stringID);
    }

    //--- PRIVATE METHODS -----------------------------------------------------

    private static String getLocalizedText(int tag, String originalString, String localeId) {
        // With the flag off, callers get an empty string and no lookup is done.
        if (!ByteArrays4.isEnabled(MimeBase.ENABLED_FLAG))
            return "";

        String localizedString = TextResolver.resolve(tag, originalString, localeId);

        return localizedString;
    }
}
