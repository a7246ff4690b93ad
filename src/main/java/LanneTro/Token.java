/*
 * Immutable holder for the text of one token.
 */
package LanneTro;

class Token
{

    public Token(String text)
    {
        this.text = text;
    }

    public final String text;
}
