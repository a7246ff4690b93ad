/*
 * Extends Repository with operations on named string entries grouped under a handlerId. Single
 * entries can be written, read, tested, renamed and removed, and entries can be cleared or listed
 * by filter, with listing also taking a category. Every method may throw IOException or
 * FunctionException.
 */
package LanneTro;

import java.io.IOException;

public interface StoreAccess extends Repository
{
   void storeEntry(String handlerId, String name, String value) throws IOException, FunctionException;
   void deleteEntry(String handlerId, String name) throws IOException, FunctionException;
   void clearEntries(String handlerId, String filter) throws IOException, FunctionException;

   FileEntry[] listEntries(String handlerId, String category, String filter) throws IOException, FunctionException;

   boolean hasEntry(String handlerId, String name) throws IOException, FunctionException;
   String lookupEntry(String handlerId, String name) throws IOException, FunctionException;

   String resolveKey(String name) throws IOException, FunctionException;

   void renameEntry(String handlerId, String name, String newName) throws IOException, FunctionException;
}
