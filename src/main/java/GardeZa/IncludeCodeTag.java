package GardeZa;

/**
 * Represents an rsb:includec tag: the include keyword's variant, read with the same attributes
 * (file or document, resolvelocal, language) and run as an rsb:include.
 */
public class IncludeCodeTag extends IncludeTag {

    public IncludeCodeTag(Element com) throws LocatedException {
        super(com);
    }
}
