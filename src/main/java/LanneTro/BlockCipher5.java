/*
 * Reads archive, directory and device state from single bits of the flags field inherited from
 * BaseFlagged.
 */
package LanneTro;

public class BlockCipher5 extends BaseFlagged 
{
    public BlockCipher5(long connectionId, int contextId, DataType connectionName, String[] messages, String message) 
    {
        super(connectionId, contextId, connectionName, messages, message);
    }

    @Override
    public boolean isArchive()
    {
        // Only bit 32 (0x20) decides the result, so flags of 48 report true here and also true for
        // isDirectory.
        return (flags & 32) > 0;
    }

    @Override
    public boolean isDirectory()
    {
        return (flags & 16) > 0;
    }

    @Override
    public boolean isDevice()
    {
        return (flags & 64) > 0;
    }
}
