/*
 * Mutable holder of public code, length, bit-buffer, symbol and flag fields.
 */
package LanneTro;

public class CipherParams5
{
    public short code;
    public short length;
    public int bitBuffer;
    public int bitsRead;
    public short symbol;
    public byte flags;
}
