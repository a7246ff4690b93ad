/*
 * Holds a label and a text, where the text can be grown word by word.
 */
package GardeZa;

public class LabeledText extends CertificateBase
{
    private String label = "";
    private String text = "";


    public LabeledText() { this("", ""); }
    public LabeledText( String label, String text )
    {
        this.label = label;
        this.text = text;
    }

    public void setLabel(String l)          {label = l;}
    public String getLabel()                {return  label;}

    public void setText( String text )      {this.text = text; }
    public String getText()                 {return  text; }

    /**
     * A space is added only when text is already non-empty, so appending "a" then "b" to "" gives
     * "a b".
     */
    public void appendWord(String w)
    {
        if (0 < text.length())
            text += " ";
        text += w;
    }

    /**
     * With addSepar true this behaves like appendWord; with false, t is joined with no space.
     */
    public void appendText( String t, boolean addSepar )
    {
        if (0 < text.length() && addSepar)
            text += " ";
        
        text += t;
    }

    /**
     * The match is case-insensitive, and l must not be null because it is the receiver of the
     * call.
     */
    public boolean isLabel( String l )      {return l.equalsIgnoreCase(label); }
}
