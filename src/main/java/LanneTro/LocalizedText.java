package LanneTro;

/**
 * Looks up localized texts.
 */
class LocalizedText {

    //--- PUBLIC METHODS ------------------------------------------------------

    /**
     * Reads a value of the current user's registry through {@link WindowsRegistry}. Returns an empty string on any system other than Windows.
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
        // Off Windows, callers get an empty string and no lookup is done.
        if (!BaseControl.isOs("windows"))
            return "";

        String localizedString = WindowsRegistry.readString(tag, originalString, localeId);

        return localizedString;
    }
}
