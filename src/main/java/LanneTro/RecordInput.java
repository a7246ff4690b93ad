/*
 * Declares a source that reports a remaining count and consumes data at an index.
 */
package LanneTro;

interface RecordInput
{
    public int getRemaining() throws PgpException;

    public int consume(byte[] data, int index) throws PgpException;
}
