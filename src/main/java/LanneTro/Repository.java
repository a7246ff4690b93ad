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

}
