/*
 * Declares listener callbacks: warnings and progress for a path, directory records with name,
 * kind, size and time, counts per directory, name/value pairs, messages, codes and status, data
 * blocks with a position and append flag, and labels by id. The interface fixes no order of calls.
 */
package GardeZa;

/**
 * Callback interface.
 */
public interface ProtocolHandler2 extends java.util.EventListener {
    public void onWarning(final String sPath, final int code,
                          final String warning);

    public void onProgress(final String sPath, final long transferred, final long total,
                           final boolean recursive);

    public void onRecord(final long id, final String dirName, final String name,
                         final String path, final String kind, final String techType,
                         final long size, final long time, final String info);

    public void onSize(final long count, final String dirName);

    public void onPair(final String nodeName, final String value);

    public void onMessage(int code, String message);

    public void onCode(int code);

    public void onBlock(final int id, final long pos, final int mode,
                        final byte[] buffer, final boolean append);

    public void onStatus(final int code);

    public void onLabel(final int id, final String title);

}
