package GardeZa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * StringUtil's helpers under the name the AWS signing, SFTP and connection log code uses, and
 * those these files add: sorted header names, the host of a URL, and the log file.
 */
public class Utils extends StringUtil {

    /** The keys of the table in order, ignoring case. */
    public static String[] sortedKeys(Hashtable table) {
        String[] keys = (String[]) table.keySet().toArray(new String[table.size()]);
        Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
        return keys;
    }

    /** The UTF-8 bytes of the character, each as %XX; hex digits in upper case unless lower. */
    public static String percentEncode(char ch, int count, boolean lower) {
        StringBuilder sb = new StringBuilder();
        byte[] b = ByteUtil2.toBytes(String.valueOf(ch));
        for (int n = 0; n < count; n++) {
            for (int i = 0; i < b.length; i++) {
                String hex = ByteUtil2.toHexString(b[i] & 0xff, 2);
                sb.append('%').append(lower ? hex.toLowerCase() : hex.toUpperCase());
            }
        }
        return sb.toString();
    }

    public static String urlEncode(String s, boolean strict) { return percentEncode(s, strict); }

    public static byte[] stringToBytes(String s) { return toBytes(s); }

    /** The text of the bytes, one character each. */
    public static String asString(byte[] b) { return ByteUtil2.toAscii(b); }

    public static String formatInt(int i) { return toText(i); }

    /** The host of the URL, with its port when it names one. */
    public static String hostOf(String url) {
        URI uri = URI.create(url);
        return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    /** The path of the file in the folder; the file name comes first. */
    public static String combinePath(String fileName, String folder) {
        return StringUtil.combinePath(folder, fileName);
    }

    /** Makes the folders of the file and the file itself, empty, when it does not exist yet. */
    public static void prepareFile(String path, String charset) {
        File file = new File(path);
        if (file.exists())
            return;
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            // appendLine reports a file it cannot write.
        }
    }

    /** Appends the line and a line break to the file, as UTF-8. */
    public static void appendLine(String line, String path) throws ApiException2 {
        try {
            FileOutputStream out = new FileOutputStream(path, true);
            try {
                out.write(ByteUtil2.toBytes(line + System.getProperty("line.separator")));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ApiException2("Log", describe(e));
        }
    }
}
