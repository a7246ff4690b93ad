/*
 * Pairs a display name with a file's absolute path, both fixed at construction, and offers a
 * helper that drops a file name's extension.
 */
package LanneTro;

import java.io.File;

class NamedFile
{
    private String name;
    private String absolutePath;

    public NamedFile(String n, File f) {
        this.name = n;
        this.absolutePath = f.getAbsolutePath();
    }


    public String getName() {
        return this.name;
    }


    public String getAbsolutePath() {
        return this.absolutePath;
    }

    /**
     * Cuts at the last '.' (char 46): "a.tar.gz" gives "a.tar", ".profile" gives "", and a name
     * without a dot gives "anonymous".
     */
    public static String stripExtension(String str) {
        String result = "";
        int pos = str.lastIndexOf(46);
        if (pos != -1) {
            result = str.substring(0, pos);
        }
        else {
            result = "anonymous";
        }
        return result;
    }
}
