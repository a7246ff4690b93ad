/*
 * Decides whether the driver may run by checking a license. A runtime key from the caller is
 * verified first. When that key is absent or fails, a machine key is read from a license file next
 * to the jar, a file under the user's home folder, or a class loader resource. resolveLicenseFile
 * picks and caches the file, and loadLicenseForKey parses one section and checks signature, node
 * id, version and expiry, with checkSingleControlLicense adding a per-driver section lookup.
 * checkMachineKey turns a nonzero status into a thrown license exception, and for embeddable
 * licenses it returns a runtime key derived from the machine key.
 */
package GardeZa;

import cdata.jdbc.csv.csv2018LicenseInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

public class LicenseChecker extends LicenseBase {
  /**
   * Writes sixteen fixed bytes from index 0, so key needs at least 16 entries. When
   * fillEmbeddedBytes is nonzero it then passes the array to fillWithSeed with the two seed
   * characters.
   */
  static void fillPrimaryKey(byte[] key, int fillEmbeddedBytes) {
    int pos = 0;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;

    if (fillEmbeddedBytes != 0) {
      fillWithSeed(key, (byte) 'R' , (byte) 'V');
    }
  }

  /**
   * Shorthand that always asks for the seeded fill.
   */
  static void fillPrimaryKey(byte[] key) {
    fillPrimaryKey(key, 1);
  }

  /**
   * Same layout and seeding as fillPrimaryKey. This variant is used to verify and build runtime
   * keys, while fillPrimaryKey is used for the machine key checks.
   */
  static void fillSecondaryKey(byte[] key, int fillEmbeddedBytes) {
    int pos = 0;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;
    key[pos++] = 0x00;

    if (fillEmbeddedBytes != 0) {
      fillWithSeed(key, (byte) 'R' , (byte) 'V');
    }
  }

  static void fillSecondaryKey(byte[] key) {
    fillSecondaryKey(key, 1);
  }

  /**
   * Only 9 (expired trial) and 8 (activation needed) have text. Every other code gives null, so
   * callers must handle null.
   */
  static String describeLicenseStatus(int status) {
    if (status == 9) {
      return "<EXPIRED TRIAL KEY>";
    } else if (status == 8) {
      return "<LICENSE ACTIVATION REQUIRED>";
    }
    return null;
  }

  /**
   * Stays empty until a checkRuntimeKey fallback fills it. Once it is nonempty it is never
   * replaced.
   */
  private static String machineKey = "";
  public static String GetMachineKey() {
    return machineKey;
  }

  /**
   * A NUL char is appended before conversion so the byte form is terminated. A null key stays
   * null, which the byte overload treats as missing.
   */
  public static void checkRuntimeKey(int typecode, Class cls, String rtKey, int[] status) {
    checkRuntimeKey(typecode, cls, (rtKey != null ? getBytes(rtKey + ((char)0)) : null), status);
  }

  /**
   * Does nothing when the runtime key verifies (result 0). Otherwise it runs the full machine key
   * check, which throws on failure.
   */
  public static void checkRuntimeKey(int typecode, Class cls, byte[] rtKey, int[] status) {
    if (verifyRuntimeKeyBytes(typecode, cls, rtKey) != 0) {
      // either no runtime key or runtime key unverifiable - try full activation
      try {
        String[] machineKey = new String[] { "" };
        int[] licenseStatus = new int[1];
        // status is passed as the daysRemaining array, so on success it ends up holding the days
        // left until expiration.
        checkMachineKey(typecode, cls, licenseStatus, machineKey, true, status);
        // store off machinekey, assigning it to the static variable
        if(LicenseChecker.machineKey.equals("")) LicenseChecker.machineKey = machineKey[0];
      } catch (Exception e) {
        // On the Dalvik VM a failed check sets status[0] to 10 instead of throwing. Elsewhere the
        // exception is rethrown with only its message, so the original exception type is not kept.
        String vm = System.getProperty("java.vm.name");
        if (vm != null && vm.equalsIgnoreCase("Dalvik")) {
          status[0] = 10;
        }
        else {
          throw new RuntimeException(e.getMessage());
        }
      }
    }
  }

  /**
   * Returns the numeric result instead of throwing: 18 for a null key, otherwise the verification
   * or version code, with 0 meaning valid.
   */
  public static int verifyRuntimeKey(int typecode, Class cls, String rtKey) {
    return verifyRuntimeKeyBytes(typecode, cls, (rtKey != null ? getBytes(rtKey + ((char)0)) : null));
  }

  static int verifyRuntimeKeyBytes(int typecode, Class cls, byte[] rtKey) {
    if (rtKey == null) {
      return 18;
    }

    int status;
    // The buffer is one byte longer than the sixteen that fillSecondaryKey writes. The extra byte
    // keeps its initial value.
    byte[] masterKey = new byte[17];
    fillSecondaryKey(masterKey);

    // The version is compared with PROD_VER_MAJ only after the signature check passes, so a bad
    // signature reports its own code.
    status = LIC_VERIFY_RTKEY(rtKey, masterKey, typecode);
    if (status == 0)
        status = LIC_CHECK_RTKEY_VERSION(rtKey, PROD_VER_MAJ);

    return status;
  }

  /**
   * Section name looked up in the license file. loadLicenseForKey wraps it as
   * [HKEY_LOCAL_MACHINE\...], and checkSingleControlLicense appends \typecode to it for the
   * per-driver section.
   */
  static private final String registryKey = "SOFTWARE\\CData\\RT\\RVRDV";
  public static final char PROD_VER_MAJ = 'D';

  /**
   * Cached result of resolveLicenseFile. It is reused only while the file still exists on disk.
   */
  private static String licensePath = null;

  /**
   * Returns null when the class loader or the resource is missing, which loadLicenseForKey reports
   * as status 6.
   */
  private static Reader openLicenseReader() {
    // Reads the license bundled as a class loader resource.
    Reader fp = null;
    // The installer is instantiated only to reach its class loader.
    ClassLoader loader = (new csv2018LicenseInstaller()).getClass().getClassLoader();
    if (loader == null) return null;

    InputStream is = loader.getResourceAsStream("cdata.jdbc.csv.lic");
    if (is == null) return null;

    fp = new InputStreamReader(is);
    return fp;
  }

  /**
   * Derives the license path from the location the installer class was loaded from. It returns the
   * empty string when no slash is found or any step throws. For a URL of file:/opt/lib/ plus the
   * driver jar name plus !/..., the cut yields /opt/lib, and the license file name is appended to
   * that.
   */
  private static String locateJarLicenseFile() {

    String jarfilePath = "";

    try {
      Class cls = (new csv2018LicenseInstaller()).getClass();
      String clsName = cls.getName().replace('.','/');
      String clsResName = "/" + clsName + ".class";
      URL url = cls.getResource(clsResName);
      String sURL = url.getFile();
      // Backslashes are turned into '/' when the platform separator is a backslash, so the later
      // '/' searches work.
      if (File.separator.equals("\\")) sURL = sURL.replace('\\', '/');

      // The URL looks like file:/path/to/file.jar!resource/name.class,
      // so skip any leading "file:" and cut the path at the directory
      // that holds the jar (or class) file.

      int from = 0;
      // Skips the five characters of the file: prefix.
      if (sURL.startsWith("file:")) { from = 5; }

      // safety - stop at end.
      int end = sURL.indexOf("!");
      // Without a '!' (a class loaded from a plain directory) the whole URL is searched.
      if (end < 0) end = sURL.length();

      // search from end for "path/file.jar"
      int last = sURL.lastIndexOf("cdata.jdbc.csv.jar", end);

      // These fallbacks search the whole string, not only the part before the '!'.
      if (last < 0) last = sURL.lastIndexOf("deploy.jar", sURL.length());
      if (last < 0) last = sURL.lastIndexOf(clsResName, sURL.length());
      if (last < 0) last = sURL.length();

      // Search backwards from the found name to find
      // the path-to-file.jar portion of the string.
      int slash = sURL.lastIndexOf("/", last);
      // No directory part means no usable path, reported as the empty string.
      if (slash < 0) return jarfilePath;

      // Get the path from the jar! file.
      String tmpPath = sURL.substring(from, slash);

      // appending /cdata.jdbc.csv.lic to the path
      jarfilePath = URLDecoder.decode(tmpPath + "/cdata.jdbc.csv.lic");
      return jarfilePath;
    } catch (Exception e) {
      return jarfilePath;
    }
  }

  /**
   * Builds the license path inside a hidden folder under the home directory without checking that
   * it exists. The result is the empty string when user.home is unset or decoding throws.
   */
  private static String locateUserLicenseFile() {

    String userfilePath = "";

    String homedir = System.getProperty("user.home");
    try {
      if (homedir != null) {
        // Adds the separator only when it is missing, so the join never doubles it.
        if (!homedir.endsWith(File.separator)) {
          homedir += File.separator;
        }

        // Append .CData/cdata.jdbc.csv.lic to home
        userfilePath = URLDecoder.decode(homedir + ".CData" + File.separator + "cdata.jdbc.csv.lic");
      }
    } catch (Exception e) {
      return userfilePath;
    }
    return userfilePath;
  }

  /**
   * Tries, in order: the cached path if it still exists, the file beside the jar, then the
   * home-folder file. It returns null when none exists. When the jar path cannot be derived, the
   * home folder is not tried.
   */
  private static String resolveLicenseFile() {
    if (licensePath != null) {
      // Already resolved.
      File existingFile = new File(licensePath);
      if (existingFile.exists()) return licensePath;
    }

    String jarPath = locateJarLicenseFile();
    if (jarPath == "") {
      // The jar path could not be resolved, so no file can be used.
      licensePath = null;
      return null;
    } else {
      // first look next to the jar file.
      File jarFile = new File(jarPath);
      if (jarFile.exists()) {
        licensePath = jarFile.getAbsolutePath();
        return licensePath;
      } else {
        String userPath = locateUserLicenseFile();
        if (userPath != "") {
          File userFile = new File(userPath);
          if (userFile.exists()) {
            licensePath = userFile.getAbsolutePath();
            return licensePath;
          }
        }
      }
    }

    // No license file found.
    licensePath = null;
    return null;
  }

  /**
   * Strips any characters found in chars from both ends, and returns the same instance when
   * nothing is removed. For example, trimChars("\"abc\"", "\"") gives abc, and a string made only
   * of quotes gives the empty string.
   */
  private static String trimChars(String source, String chars) {
    char[] trimme = source.toCharArray();
    int begin = 0;
    int end = trimme.length;
    for (; begin < end; begin++)
      if (chars.indexOf(trimme[begin]) == -1) break;
    // The second loop stops at begin, so an all-trimmed string ends with begin equal to end.
    for (; begin < end; end--)
      if (chars.indexOf(trimme[end-1]) == -1) break;
    return ((begin <= 0) && (end >= trimme.length))
           ? source : source.substring(begin, end);
  }

  /**
   * Returns 6 when there is no source, no matching section or no @ entry, and 7 when the machine
   * key cannot be decoded. It returns 10 for an invalid class and 8 when the node entry is missing
   * or the signature or version fails, else the expiration result. machineKeyOut[0] and
   * licenseOut[0] are filled as soon as the @ entry is found.
   */
  private static int loadLicenseForKey(String currentKey,
                                       byte[] fullKey,
                                       String[] machineKeyOut,
                                       byte[][] licenseOut
                                       ) throws IOException {
    // The default node id '*' followed by a terminator stands for any machine.
    byte[] nodeid = new byte[20];
    nodeid[0] = '*';
    nodeid[1] = 0;
    int nodeIndex = 0;

    String allLicensePath = resolveLicenseFile();

    // Without a license file, fall back to the bundled resource.
    Reader fp;
    if (allLicensePath == null) {
      fp = openLicenseReader();
    }
    else {
      fp = new FileReader(allLicensePath);
    }
    Hashtable licenses = null;
    if (fp != null) {
      licenses = new Hashtable();
    }
    else {
      return 6;
    }

    BufferedReader br = new BufferedReader(fp);
    try {
      String currentLine, nextLine, key, data, key_str = "";

      // The header match ignores case, and every line before the header is skipped.
      key_str = "[HKEY_LOCAL_MACHINE\\" + currentKey + "]";
      // Search for [key]
      for (;; ) {
        nextLine = br.readLine();
        if ((nextLine == null) || nextLine.equalsIgnoreCase(key_str))
          break;
      }

      // The header was never found before end of file.
      if (nextLine == null)
          return 6;

      // read a name="value" pair and add it to the hashtable
      // until we reach an empty line or EOF
      for (;; ) {
        currentLine = br.readLine();
        // A blank line ends the section, so pairs after it are not read.
        if (currentLine == null || currentLine.length() == 0)
          break;

        // parse into name="value" at first '='
        int idx = currentLine.indexOf("=");
        // The name is the text before the first '=' and the value the rest, each with surrounding
        // quotes removed. A repeated name replaces the earlier value.
        key = currentLine.substring(0, idx);
        data = currentLine.substring(idx+1);
        key_str = "\"";
        key = trimChars(key, key_str);
        data = trimChars(data, key_str);
        licenses.put(key, data);
      }
    } finally {
      // Closing in finally releases the reader even when the method returns 6 early.
      br.close();
    }

    if (!licenses.containsKey("@")) // no license installed
      return 6;

    // Key found, decode the license info
    machineKeyOut[0] = (String) licenses.get("@");
    // decodeLicense works in place on the NUL-terminated bytes. A first byte of 0 afterwards means
    // decoding failed.
    licenseOut[0] = getBytes(machineKeyOut[0] + ((char)0));

    decodeLicense(licenseOut[0],0);

    if (licenseOut[0][0] == 0)
      return 7; // machine key could not be decoded


    // Byte 5 of the decoded license holds the license class that every class test below reads.
    if (!LIC_CLASS_VALID(licenseOut[0][5])) {
      return 10;  // invalid license class
    }

    // Licenses that need no activation are matched against the '*' entry. All others are matched
    // against the entry named by this machine's node id.
    if (LIC_CLASS_NOACTIVATION(licenseOut[0][5])) {
      nodeid[0] = '*';
      nodeid[1] = 0;
    }
    else {
      nodeid = getBytes(LIC_GETNODEID());
    }

    String nodeKey = null;
    String machineIdPart = null;
    byte[] available_ids = null;
    try {
      // Only the first eight bytes of the node id name the entry. Any id starting with '*'
      // collapses to the single key "*".
      nodeKey = getString(nodeid,0,8);
      if (nodeKey.charAt(0) == '*') {
        nodeKey = "*";
      }

      machineIdPart = null;
      if (licenses != null)
        machineIdPart = (String) licenses.get(nodeKey);
      if (machineIdPart == null)
        return 8;

      available_ids = getBytes(machineIdPart + ((char)0));

    } catch (Exception x) {
      return 8;
    }

    int status;
    // The wildcard case passes a null node id to the signature check.
    if (nodeid[0] == '*') {
      status = LIC_VERSIG(licenseOut[0],null,available_ids,fullKey);
    } else {
      status = LIC_VERSIG(licenseOut[0],nodeid,available_ids,fullKey);
    }

    if (status == 0)
        status = LIC_CHECK_DTKEY_VERSION(licenseOut[0], PROD_VER_MAJ);

    if (status != 0)
      return 8;

    return LIC_CHECK_EXPIRATION(licenseOut[0]);
  }

  /**
   * Checks the root section. If it holds a single-control license for a different driver, it reads
   * the section rootKey\typecode instead. It returns 0 on a driver match, the root result when the
   * subsection reports 5, 10 when the subsection is not single-control, and 11 when its driver id
   * differs. Otherwise it returns the subsection's status.
   */
  private static int checkSingleControlLicense(String rootKey, byte[] fullKey,
                                               int typecode,
                                               String[] machineKeyOut,
                                               byte[][] licenseOut
                                               ) throws IOException {
    int status = loadLicenseForKey(rootKey, fullKey, machineKeyOut, licenseOut);

    if (status != 0) {
      return status;
    }

    if (licenseOut[0] == null) {
      return status;
    }

    if (!LIC_CLASS_SINGLECONTROL(licenseOut[0][5])) {
      // Not a single control license - definite success.
      return status;
    }

    // Bytes 6 and 7 are two ASCII digits of the driver id. For example, '0','7' gives 7 and
    // '1','2' gives 12.
    int drvid = 10 * (licenseOut[0][6]-'0') + (licenseOut[0][7]-'0');

    if (typecode == drvid) {
        // We found a key that applies to this driver.
        return 0;
    } // otherwise, keep looking.

    // Holds the root result, which is 0 at this point. It is returned if the subsection lookup
    // yields 5.
    int retval = status;
    status = loadLicenseForKey(rootKey + "\\" + typecode, fullKey, machineKeyOut, licenseOut);

    if (status != 0) {
      if (status == 5) {
        return retval;
      }
      return status;
    }

    // This key must be a single-control single-driver key.
    if (!LIC_CLASS_SINGLECONTROL(licenseOut[0][5])) {
        return 10;
    }

    drvid = 10 * (licenseOut[0][6]-'0') + (licenseOut[0][7]-'0');

    // Return success, or typecode "not found" result.
    return (typecode == drvid) ? 0 : 11;
  }

  /**
   * Short form that takes the runtime-key path and discards the day count.
   */
  public static String checkMachineKey(int typecode,
                                       Class cls,
                                       int[] licenseStatus)
      throws Exception {
    int[] daysRemaining = new int[1];
    return checkMachineKey(typecode, cls, licenseStatus, new String[1], true, daysRemaining);
  }

  /**
   * Runs the lookup with the primary master key. On failure it may return null when certain
   * callers are on the stack, and otherwise it throws a license exception. On success it sets
   * daysRemaining. With a user interface it returns display text. Without one it returns null for
   * expiring or non-embeddable licenses, or a runtime key built from the machine key.
   */
  public static String checkMachineKey(int typecode,
                                       Class cls,
                                       int[] licenseStatusOut,
                                       String[] machineKeyOut,
                                       boolean noUserInterface,
                                       int[] daysRemaining)
      throws Exception {
    String runtimeKey = "";

    byte[] masterKey = new byte[16];

    fillPrimaryKey(masterKey);

    // Remains -1 when the method throws or returns early.
    daysRemaining[0] = -1;
    byte[][] licenseOut = new byte[1][];

    licenseStatusOut[0] = checkSingleControlLicense(registryKey, masterKey, typecode, machineKeyOut, licenseOut);

    if (licenseStatusOut[0] != 0) {
        // Package prefixes are assembled at run time. If any stack frame belongs to one of them,
        // or a frame's class in another implements the operation class loaded from a matching jar,
        // the method returns null without throwing. Any error here is swallowed and the normal
        // failure path continues.
        try {
            StackTraceElement[] stes;
            String aoPackage = String.format("%1$s%2$s%2$s%3$su%2$s.", 'r','s','b');
            Class csbo;
            String internalPackage = aoPackage + String.format("a%1$sio%1$ss.", 'p');
            String externalPackage = aoPackage + String.format("%1$s%2$srt%2$s%1$ss.", 'p','o');
            String rsbPackage = String.format("org.m%1$s%2$s%3$s.mod%1$s%2$s%3$ss.", 'u','l','e') + String.format("cd%1$st%1$scsv",'a');
            stes = Thread.currentThread().getStackTrace();
            for (StackTraceElement ste : stes) {
                if (ste.getClassName().startsWith(rsbPackage)) {
                    return null;
                }
            }
            csbo = Class.forName(aoPackage + String.format("%1$s%2$s%3$sOperation", 'R', 'S', 'B'));
            if ((csbo != null) && (csbo.getResource("/" + csbo.getName().replace('.','/') + ".class").toString().contains(aoPackage + "jar!"))) {
                stes = Thread.currentThread().getStackTrace();
                for (StackTraceElement ste : stes) {
                    if (ste.getClassName().startsWith(externalPackage)) {
                        Class steClass = Class.forName(ste.getClassName());
                        Class[] stes2 = steClass.getInterfaces();

                        for (Class t : stes2) {
                            if(t.equals(csbo)) return null;
                        }
                    }
                }
            }
        } catch(Throwable t) {
        }
    }

    // A status of 8 on an expiring license is accepted when the service class named below can be
    // loaded.
    if (licenseStatusOut[0] == 8 && LIC_CLASS_EXPIRING(licenseOut[0][5])) {
      try {
        Class gae;
        gae = Class.forName("com.google.appengine.api.urlfetch.URLFetchService");
        if (gae != null) licenseStatusOut[0] = 0;
      } catch (Exception x) {
        // Errors such as NoClassDefFoundError are not caught here.
      }
    }

    if (licenseStatusOut[0] != 0) {

      // Placeholders {0} to {4} are product, site, email, code letter and node id. {5} and {6} are
      // the two candidate license paths, which only the longer default text uses.
      String message;
      switch(licenseStatusOut[0]) {
      case 9:
        message = "This system contains a trial license for {0} that has expired.  Please visit {1} or email {2} for information on purchasing a license or extending your trial [code: {3} nodeid: {4}].";
        break;
      case 8:
        message = "This system contains a license for {0} that has been installed but not activated.  You must run setup in order to activate the license on this system [code: {3} nodeid: {4}].";
        break;
      default:
        String jarFile = locateJarLicenseFile();
        String userFile = locateUserLicenseFile();
        message = "Could not find a valid license for using {0} on this system.  To obtain a trial license, please visit {1} or email {2} [code: {3} nodeid: {4}].";
        if (!jarFile.equals("") || !userFile.equals("")) {
        message = "Could not find a valid license for using {0} on this system.  To obtain a trial license, please visit {1} or email {2} [code: {3} nodeid: {4}].If you believe you already have a license, please check the following path(s):{5}, {6}.";
        }
        break;
      }

      // The status maps to a letter counted from 'A': 6 gives 'G', 8 gives 'I' and 9 gives 'J'.
      char code = (char) (((int)'A') + licenseStatusOut[0]);
      String nodeid = LIC_GETNODEID();
      String product = "Sample JDBC Driver for CSV 2018";
      String www = "www.vendor.example";
      String email = "sales@vendor.example";

      String jarFile = locateJarLicenseFile();
      String userFile = locateUserLicenseFile();
      // The path arguments are added only when at least one path could be derived.
      if (jarFile.equals("") && userFile.equals("")) {
          throw ErrorFactory2.create("LicenseException:"  + code,  message, new Object[] { product,  www,  email, Character.valueOf(code), nodeid });
      } else {
          throw ErrorFactory2.create("LicenseException:"  + code,  message, new Object[] { product,  www,  email, Character.valueOf(code), nodeid, jarFile, userFile });
      }

    }

    // Reached only after every failure path has thrown, so success always sets this value.
    daysRemaining[0] = LIC_DAYS_TO_EXPIRATION(licenseOut[0]);

    // With a user interface the caller gets either a countdown, such as EXPIRING TRIAL [12 DAYS
    // LEFT], or the machine key itself.
    if (!noUserInterface) {
        if (LIC_CLASS_EXPIRING(licenseOut[0][5])) {
        return "EXPIRING TRIAL [" + LIC_DAYS_TO_EXPIRATION(licenseOut[0]) + " DAYS LEFT]";
        }
        return machineKeyOut[0];
    }

    if(LIC_CLASS_EXPIRING(licenseOut[0][5])) {
      // no runtime key is given for an expiring license
      return null;
    }
    // only embeddable licenses get a runtime key
    if(!LIC_CLASS_EMBEDDABLE(licenseOut[0][5])) return null;

    // The machine key is padded with spaces and NUL-terminated, then turned into a runtime key in
    // a 129-byte buffer (50 + 79). The last byte is dropped when the buffer is converted to text.
    byte[] rtkey_master = new byte[16];
    fillSecondaryKey(rtkey_master);
    int licenseLength = 50 + 79;
    byte[] rtmachine = new byte[licenseLength];
    LIC_MAKE_RTKEY(rtmachine, getBytes(machineKeyOut[0] + "                                           " + ((char)0)), rtkey_master);
    return getString(rtmachine, 0, licenseLength-1);
  }

  /**
   * Returns true whenever decoded license bytes were stored and byte 5 marks an expiring class.
   * The status is ignored, so an expired or unactivated trial still counts. IOException from
   * reading the file propagates.
   */
  public static boolean checkTrial(int typecode) throws IOException {
    byte[] masterKey = new byte[16];
    fillPrimaryKey(masterKey);

    byte[][] licenseOut = new byte[1][];
    int status = checkSingleControlLicense(registryKey, masterKey, typecode, new String[1], licenseOut);

    if (licenseOut[0] != null && licenseOut[0].length>5 && LIC_CLASS_EXPIRING(licenseOut[0][5])) {
      return true;
    }
    return false;
  }
}
