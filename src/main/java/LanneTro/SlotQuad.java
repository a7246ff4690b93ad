package LanneTro;

/**
 * Holds four ParseState fields, each created at construction so none starts null.
 */
class SlotQuad
{
    public ParseState first = new ParseState(0);
    public ParseState second = new ParseState(0);
    public ParseState third = new ParseState(0);
    public ParseState fourth = new ParseState(0);
}
