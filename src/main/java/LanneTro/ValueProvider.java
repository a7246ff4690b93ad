/*
 * Declares a FileEntry whose a() yields an EntryValue or throws FunctionException.
 */
package LanneTro;

interface ValueProvider extends FileEntry
{
    EntryValue a() throws FunctionException;
}
