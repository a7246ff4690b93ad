/*
 * Implements both StoreAccess and FileService by forwarding each call to a store picked from the
 * path's URI scheme. A new store object is created on every call, and no state is kept apart from
 * the RequestContext, which the local and default stores receive. Callers' paths are passed on
 * unchanged; the backslash-to-slash form is used only to choose the store.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public class FileServiceRouter implements StoreAccess, FileService {
   private static final String PREFIX = "SP";
   public static final char READ_FLAG = 'r';
   public static final char WRITE_FLAG = 'w';
   public static final char UPDATE_FLAG = '+';
   public static final char FORCE_FLAG = 'f';
   private RequestContext delegate;

   public FileServiceRouter(RequestContext delegate) {
      this.delegate = delegate;
   }

   @Override
   public InputStream openInput(String path, String mode, boolean flag) throws IOException, FunctionException {
      // The mode and flag are handed to the chosen store untouched.
      return this.resolveProvider(path).openInput(path, mode, flag);
   }

   @Override
   public OutputStream openOutput(String path, String mode, boolean flag) throws IOException, FunctionException {
      return this.resolveProvider(path).openOutput(path, mode, flag);
   }

   @Override
   public OutputStream openOutputStream(String path, String mode, boolean flag) throws IOException, FunctionException {
      // Goes through openOutput, so both output methods route the same way.
      return openOutput(path, mode, flag);
   }

   @Override
   public void moveFile(String path, String value) throws IOException, FunctionException {
      this.resolveProvider(path).moveFile(path, value);
   }

   @Override
   public void storeEntry(String path, String name, String value) throws IOException, FunctionException {
      this.resolveProvider(path).storeEntry(path, name, value);
   }

   @Override
   public void deleteFile(String path) throws IOException, FunctionException {
      this.resolveProvider(path).deleteFile(path);
   }

   @Override
   public void renameEntry(String source, String target, String options) throws IOException, FunctionException {
      // The rename is carried out by the store chosen for the source path.
      StoreAccess sourceStore = this.resolveProvider(source);
      StoreAccess targetStore = this.resolveProvider(target);
      sourceStore.renameEntry(source, target, options);
   }

   @Override
   public void deleteEntry(String path, String name) throws IOException, FunctionException {
      this.resolveProvider(path).deleteEntry(path, name);
   }

   @Override
   public void makeDirectory(String path) throws IOException, FunctionException {
      this.resolveProvider(path).makeDirectory(path);
   }

   @Override
   public void clearEntries(String path, String name) throws IOException, FunctionException {
      this.resolveProvider(path).clearEntries(path, name);
   }

   @Override
   public String getFileName(String path) throws IOException, FunctionException {
      return this.resolveProvider(path).getFileName(path);
   }

   @Override
   public long lastModified(String path) throws IOException, FunctionException {
      return this.resolveProvider(path).lastModified(path);
   }

   // Picks the store for the path's URI scheme; unparsable paths use the default provider.
   private StoreAccess resolveProvider(String path) throws FunctionException {
      Object unused = null;
      // Backslashes become slashes only for this parsing step. As a result, "C:\dir\f.txt" reads
      // as scheme "C" and, like any scheme other than http, https or file, goes to the default
      // provider.
      String normalized = path.replace('\\', '/');

      URI uri;
      try {
         // URI.create rejects text such as an unescaped space, and that case falls back to the
         // default provider.
         uri = URI.create(normalized);
      } catch (Exception e) {
         return RedisDataProvider.createProvider(this.delegate);
      }

      if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
         return new HttpFileStore();
      } else if (uri.getScheme() != null && uri.getScheme().equals("file")) {
         return new LocalFileService(this.delegate);
      } else if (uri.isAbsolute() || uri.getScheme() == null) {
         return RedisDataProvider.createProvider(this.delegate);
      } else {
         throw new FunctionException("file_service", "The URI scheme " + uri.getScheme() + " is not supported by file service.");
      }
   }

   @Override
   public FileEntry[] listEntries(String path, String filter, String options) throws IOException, FunctionException {
      return this.resolveProvider(path).listEntries(path, filter, options);
   }

   @Override
   public boolean hasEntry(String path, String name) throws IOException, FunctionException {
      return this.resolveProvider(path).hasEntry(path, name);
   }

   @Override
   public String lookupEntry(String path, String name) throws IOException, FunctionException {
      return this.resolveProvider(path).lookupEntry(path, name);
   }

   @Override
   public String resolveKey(String path) throws IOException, FunctionException {
      return this.resolveProvider(path).resolveKey(path);
   }
}
