/*
 * Exposes three untyped values through getFirst, getSecond and getThird.
 */
package GardeZa;

public interface ValueTriple
{
    public abstract Object getFirst();

    public abstract Object getSecond();

    public abstract Object getThird();
}
