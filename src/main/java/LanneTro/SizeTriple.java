/*
 * Immutable record of three int values, tagged with byte -19 through the TypedRecord constructor.
 */
package LanneTro;

public final class SizeTriple extends TypedRecord
{
    public final int first;
    public final int second;
    public final int third;

    public SizeTriple(final int first,
                      final int second,
                      final int third)
    {
        super((byte) -19);

        this.first = first;
        this.second = second;
        this.third = third;
    }
}
