package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

public class LocalFileService implements StoreAccess {

    RequestContext context;

    public LocalFileService(RequestContext rc) {
        this.context = rc;
    }

    @Override
    public void moveFile(String srcPath, String dstPath) throws FunctionException {
        File srcFile = new File(resolvePath(srcPath));
        File dstFile = new File(resolvePath(dstPath));
        // renameTo returns false instead of throwing, so the failure becomes an exception here;
        // storeEntry behaves the same way.
        if (srcFile.renameTo(dstFile)) {
        } else {
            throw new FunctionException("file:FileService", "The specified file could not be moved.");
        }
    }

    @Override
    public void deleteFile(String path) throws FunctionException {
        File file = new File(resolvePath(path));
        if (file.delete()) {
        } else {
            throw new FunctionException("file:FileService", "The specified file could not be deleted.");
        }
    }

    @Override
    public void makeDirectory(String dirPath) throws FunctionException {
        File dir = new File(resolvePath(dirPath));
        // mkdirs also creates missing parents and returns false when the directory already exists,
        // so an existing directory is reported as an error here.
        if (dir.mkdirs()) {
        } else {
            throw new FunctionException("file:FileService", "The specified directory could not be created.");
        }
    }

    @Override
    public String getFileName(String path) {
        File file = new File(resolvePath(path));
        return file.getName();
    }

    @Override
    public long lastModified(String path) throws FunctionException {
        File file = new File(resolvePath(path));
        if (file.exists()) {
            return file.lastModified();
        } else {
            throw new FunctionException("file:FileService", "The specified file does not exist.");
        }
    }

    @Override
    public void renameEntry(String srcPath, String dstPath, String options) throws FunctionException, IOException {
        // Despite the name this copies and the source stays in place. options must not be null; an
        // f in it lets an existing destination file be deleted first, otherwise an IOException is
        // thrown.
        boolean force_replace = options.indexOf("f") >= 0;
        File srcFile = new File(resolvePath(srcPath));
        File dstFile = new File(resolvePath(dstPath));
        if (dstFile.isFile() && dstFile.exists()) {
            if (force_replace)
                dstFile.delete();
            else
                throw new IOException("Cannot overwrite existing file " + dstFile.getAbsolutePath());
        }
        // A destination directory receives the copy under the source's own name, e.g. copying
        // a.txt to an existing directory out writes out/a.txt.
        if (dstFile.isDirectory() && dstFile.exists()) {
            dstFile = new File(dstFile, srcFile.getName());
        }
        // The source timestamp is read before copying and applied to the destination after both
        // streams close in the finally block.
        long lastModified = srcFile.lastModified();
        InputStream srcInput = null;
        OutputStream dstInput = null;
        try {
            srcInput = new FileInputStream(srcFile);
            dstInput = new FileOutputStream(dstFile);
            byte[] buff = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = srcInput.read(buff)) > 0) {
                dstInput.write(buff, 0, bytesRead);
            }

        } finally {
            if (srcInput != null) {
                srcInput.close();
            }
            if (dstInput != null) {
                dstInput.close();
            }
        }
        dstFile.setLastModified(lastModified);

    }

    public String resolvePath(String path) {
        String retPath = path;
        boolean shouldUnescape = true;

        if (File.separator.equals("\\")) {
            shouldUnescape = false;

            if (path.startsWith("file:///"))
                retPath = path.substring(8);
            else if (path.startsWith("file://"))
                retPath = path.substring(5);
        }

        if (shouldUnescape) {
            // If decoding throws, the undecoded path is kept.
            try {
                retPath = new ByteDecoder(path).decode();
            } catch (Exception ex) {}
        }

        return NameUtils.mapPath(context, retPath);
    }

    @Override
    public InputStream openInput(String name, String flags, boolean additionalFlag) throws IOException {
        File file = new File(resolvePath(name));
        InputStream retval = null;
        retval = new FileInputStream(file);
        return retval;
    }

    @Override
    public OutputStream openOutput(String name, String flags, boolean additionalFlag) throws IOException {
        String path = resolvePath(name);

        boolean append = false;

        // flags must not be null; a + opens the file for appending instead of truncating it.
        if (flags.indexOf('+') >= 0) {
            append = true;
        }

        if (flags.indexOf('f') >= 0) { // force directories existence
            // With f, everything before the last separator is created, e.g. logs/a/b.txt creates
            // logs/a; a path with no separator creates nothing.
            int idx = path.lastIndexOf(File.separatorChar);
            if (idx != -1) {
                String dirPath = path.substring(0, idx);
                new File(dirPath).mkdirs();
            }
        }

        File file = new File(path);

        OutputStream retval = new FileOutputStream(file, append);

        return retval;
    }

    @Override
    public void storeEntry(String from, String to, String options) throws FunctionException {
        File srcFile = new File(resolvePath(from));
        File dstFile = new File(resolvePath(to));

        if (srcFile.renameTo(dstFile)) {
        } else {
            throw new FunctionException("file:FileService", "The specified file could not be moved.");
        }
    }

    @Override
    public void deleteEntry(String name, String flags) throws IOException, FunctionException {
        File file = new File(resolvePath(name));

        if (file.delete()) {
            return;
        } else {
            throw new FunctionException("file:FileService", "The specified file could not be deleted.");
        }
    }

    @Override
    public void clearEntries(String name, String flags) throws IOException, FunctionException {
        File dir = new File(resolvePath(name));
        // An existing directory needs no work. Otherwise it is created with makeDirectory when its
        // parent exists or flags contains f, and since makeDirectory uses mkdirs, f also creates
        // missing ancestors.
        if (dir.isDirectory()) {
            return;
        }
        String parent = dir.getParent();
        boolean par = false;
        if (parent != null)
            par = new File(parent).exists();
        boolean force = flags.indexOf("f") > -1;
        if (par || force) {
            makeDirectory(name);
        } else {
            String errText = "The specified directory \"" + name + "\" could not be created.";
            throw new FunctionException("fileService: createDir", errText);

        }

    }

    @Override
    public FileEntry[] listEntries(String name, String mask, String type) throws IOException, FunctionException {
        File file = new File(resolvePath(name));

        String[] list = null;

        // type selects the filter: file and dir apply the mask through WildcardFilter or
        // DirectoryFilter, all or an empty type ignores the mask, and any other type leaves list
        // null.
        if (type.equals("file")) {
            list = file.list(new WildcardFilter(mask));
        } else if (type.equals("dir")) {
            list = file.list(new DirectoryFilter(mask));
        } else if (type.equals("all") || type.equals("")) {
            list = file.list();
        }

        // A null list, from an unknown type or from File.list on a path that is not a directory or
        // cannot be read, gives a null result rather than an empty array.
        if (list == null)
            return null;

        // Names are sorted in String order, which is case-sensitive, so upper-case ASCII letters
        // sort before lower-case ones.
        Arrays.sort(list);

        FileEntry[] retVal = new FileEntry[list.length];
        for (int i = 0; i < list.length; i++) {
            retVal[i] = new FileEntry();
            retVal[i].name = list[i];
            File f = new File(resolvePath(name), list[i]);

            retVal[i].lastModified = f.lastModified();
            retVal[i].path = f.getCanonicalPath();
            Context3 dt = new Context3(new Date(f.lastModified()));
            retVal[i].modifiedText = dt.format("s");
            if (f.isFile()) {
                retVal[i].type = "file";
                // Only regular files get a size; directories and unknown entries keep the
                // FileEntry default.
                retVal[i].size = f.length();
            } else if (f.isDirectory()) {
                retVal[i].type = "dir";
            } else {
                retVal[i].type = "unknown";
            }
        }

        return retVal;
    }

    @Override
    public boolean hasEntry(String name, String type) throws IOException, FunctionException {
        File file = new File(resolvePath(name));
        // type is ignored; any existing file or directory counts.
        return file.exists();
    }

    @Override
    public String lookupEntry(String name, String type) throws IOException, FunctionException {
        File file = new File(resolvePath(name));
        if (file.isFile()) {
            return "file";
        }

        if (file.isDirectory()) {
            return "dir";
        }

        // A path that does not exist also gives unknown.
        return "unknown";
    }

    @Override
    public String resolveKey(String fileName) throws IOException, FunctionException {
        String currPath = fileName;
        File file = new File(resolvePath(fileName));
        // Returns the absolute path of the parent directory, or fileName unchanged when the
        // resolved path has no parent.
        if (file.getParentFile() != null) {
            currPath = file.getParentFile().getAbsolutePath();
        }

        if (file.isFile()) {
        }

        return currPath;

    }
}
