/*
 * A checked exception that carries an integer code beside its message, which getCode reads back.
 */
package GardeZa;

public class CodedException4 extends Exception
{

    private int code;

    public static final int KIND_ONE = 1;

    public static final int KIND_TWO = 2;

    public CodedException4(int code, String s)
    {
        super(s);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
