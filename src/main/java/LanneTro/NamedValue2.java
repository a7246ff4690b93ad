/*
 * Mutable pair of a public name and an ElseElement value.
 */
package LanneTro;

public class NamedValue2
{

    public String name;
    public ElseElement value;
}
