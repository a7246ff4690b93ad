package LanneTro;

/**
 * The code builder for the "jsp" compile language: it writes the same calls as {@link CodeBuilder}
 * and is told apart by type, so keywords can write their Java-specific parts.
 */
class JavaWriter
    extends CodeBuilder {

    @Override
    public String getLanguage() {
        return "JSP Code Builder";
    }

}
