package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations on a store addressed by path: folders, removal, moves, names, modification times
 * and streams to read and write.
 */
public interface Repository
{
   void makeDirectory(String path) throws IOException, FunctionException;

   void deleteFile(String path) throws IOException, FunctionException;

   void moveFile(String path, String target) throws IOException, FunctionException;

   String getFileName(String path) throws IOException, FunctionException;

   long lastModified(String path) throws IOException, FunctionException;

   InputStream openInput(String path, String mode, boolean flag) throws IOException, FunctionException;

   OutputStream openOutput(String path, String mode, boolean flag) throws IOException, FunctionException;

   default InputStream a(String path, String mode, boolean flag) throws IOException, FunctionException { return openInput(path, mode, flag); }

   default OutputStream b(String path, String mode, boolean flag) throws IOException, FunctionException { return openOutput(path, mode, flag); }

   default void a(String path, String target) throws IOException, FunctionException { moveFile(path, target); }

   default void a(String path) throws IOException, FunctionException { deleteFile(path); }

   default void b(String path) throws IOException, FunctionException { makeDirectory(path); }

   default String c(String path) throws IOException, FunctionException { return getFileName(path); }

   default long d(String path) throws IOException, FunctionException { return lastModified(path); }
}
