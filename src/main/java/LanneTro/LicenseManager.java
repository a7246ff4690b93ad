/*
 * Decides whether the product may run. isLicensed probes class loading and the call stack once,
 * then caches the outcome. verifyLicense and checkKey check a runtime key against a fixed seed.
 * When that check fails, getLicenseInfo reads a section of registry-style license text, taken from
 * a database setting or a license file, and checks its signature, activation, slot and expiry. It
 * then returns a display string or throws FunctionException carrying a letter status code. The
 * static lock guards the one-time probe, licensePath and the file search.
 */
package LanneTro;

import cdata.jdbc.redis.DataSync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;

public class LicenseManager extends LicenseBase {
  // State tracking fields
  private static Date lastTrialCheck = new Date(0);
  private static Date lastSyncCheck = new Date(0);
  /**
   * This guards the first evaluation of checkState, writes to licensePath, and each call to
   * findLicenseFile.
   */
  private static final Object lock = new Object();
  private static int checkState = 0; // 0=unchecked, 1=licensed, 2=checked and not licensed

  /**
   * The same type code is passed to the version checks for both runtime keys and license-file
   * keys.
   */
  public static final char keyTypeCode = 'D';

  /**
   * A license section is used only when its header equals "[HKEY_LOCAL_MACHINE\" plus this path
   * plus "]". Slot-specific sections append "\" and the slot number.
   */
  private static final String registryKey = "SOFTWARE\\CData\\RT\\EIPDV";

  // Utility: write seed bytes with optional obfuscation
  static void writeSeedA(byte[] seed, int mode) {
    int idx = 0;
    seed[idx++] = 'S';
    seed[idx++] = 'E';
    seed[idx++] = 'E';
    seed[idx++] = 'D';
    seed[idx++] = '_';
    seed[idx++] = 'A';
    seed[idx++] = '_';
    seed[idx++] = 'P';
    seed[idx++] = 'L';
    seed[idx++] = 'A';
    seed[idx++] = 'C';
    seed[idx++] = 'E';
    seed[idx++] = 'H';
    seed[idx++] = 'O';
    seed[idx++] = 'L';
    seed[idx++] = 'D';
    if (mode != 0) {
      scramble(seed, (byte) 80, (byte) 86);
    }
  }

  // Utility: write seed bytes (default variant)
  static void writeSeedA(byte[] seed) {
    // Scrambled form, used by getLicenseInfo with a 16-byte buffer.
    writeSeedA(seed, 1);
  }

  // Utility: write seed bytes (variant B) with optional obfuscation
  static void writeSeedB(byte[] seed, int mode) {
    int idx = 0;
    seed[idx++] = 'S';
    seed[idx++] = 'E';
    seed[idx++] = 'E';
    seed[idx++] = 'D';
    seed[idx++] = '_';
    seed[idx++] = 'B';
    seed[idx++] = '_';
    seed[idx++] = 'P';
    seed[idx++] = 'L';
    seed[idx++] = 'A';
    seed[idx++] = 'C';
    seed[idx++] = 'E';
    seed[idx++] = 'H';
    seed[idx++] = 'O';
    seed[idx++] = 'L';
    seed[idx++] = 'D';
    if (mode != 0) {
      scramble(seed, (byte) 80, (byte) 86);
    }
  }

  static void writeSeedBDefault(byte[] seed) {
    writeSeedB(seed, 1);
  }

  public static void writePlainSeed(byte[] seed) {
    writeSeedA(seed, 0);
  }

  /**
   * Double-checked initialization. The state is set to 2 before the probe runs, so any exception
   * leaves "checked and not licensed", and the probe runs at most once per class load.
   */
  public static boolean isLicensed() {
    if (checkState == 0) {
      synchronized (lock) {
        if (checkState == 0) {
          checkState = 2;
          try {
            // Builds two package prefixes and a class name from format strings. The class named by
            // the third string is the one probed.
            String prefix = String.format("%1$s%2$s%2$s%3$su%2$s.", new Object[] { Character.valueOf('r'), Character.valueOf('s'), Character.valueOf('b') });
            String prefix2 = prefix + String.format("s%1$s%2$sco%3$ss.", new Object[] { Character.valueOf('y'), Character.valueOf('n'), Character.valueOf('p') });
            Class<?> op = Class.forName(prefix + String.format("%1$s%2$s%3$sOperation", new Object[] { Character.valueOf('R'), Character.valueOf('S'), Character.valueOf('B') }));
            if (op != null) {
              // The check continues only when that class's .class resource URL contains the prefix
              // directly followed by "jar!".
              String res = op.getResource("/" + op.getName().replace('.', '/') + ".class").toString();
              if (res.contains(prefix + "jar!")) {
                StackTraceElement[] arrayOfStackTraceElement;
                // The first stack frame whose class lies under prefix2 decides the result. It
                // counts as licensed only if that class directly implements the probed type, and
                // the scan stops at that frame either way.
                int j = (arrayOfStackTraceElement = Thread.currentThread().getStackTrace()).length;
                for (int i = 0; i < j; i++) {
                  StackTraceElement ste = arrayOfStackTraceElement[i];
                  if (ste.getClassName().startsWith(prefix2)) {
                    for (Class<?> iface : Class.forName(ste.getClassName()).getInterfaces()) {
                      if (iface.equals(op)) {
                        checkState = 1;
                      }
                    }
                    break;
                  }
                }
              }
            }
          } catch (Throwable t) {}
        }
      }
    }
    return checkState == 1;
  }

  // Returns a status message string for the given status code.
  static String getStatusMessage(int status) {
    String str = null;
    if (status == 9) {
      str = "<EXPIRED TRIAL KEY>";
    } else if (status == 8) {
      str = "<LICENSE ACTIVATION REQUIRED>";
    }
    return str;
  }

  /**
   * A NUL terminator is appended to the key text. A null key stays null, which checkKeyBytes
   * reports as 18.
   */
  public static void verifyLicense(int divisor, Class<?> callerClass, String remoteDigits, int[] licenseStatus) {
    byte[] digits_bytes = null;
    if (remoteDigits != null) {
      digits_bytes = getBytes(remoteDigits + "\000");
    }
    verifyLicenseBytes(divisor, callerClass, digits_bytes, licenseStatus);
  }

  public static void verifyLicenseBytes(int divisor, Class<?> callerClass, byte[] digits_bytes, int[] licenseStatus) {
    int status = checkKeyBytes(divisor, callerClass, digits_bytes);
    if (status != 0) {
      try {
        // Any non-zero key status falls back to the license-file check, and the status it writes
        // is discarded. licenseStatus receives the days remaining on success and -1 on failure. A
        // failure's FunctionException is rethrown as a RuntimeException carrying only its message.
        getLicenseInfo(divisor, callerClass, new int[1], licenseStatus);
      } catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
      }
    }
  }

  static int checkKey(int divisor, Class<?> callerClass, String digits) {
    byte[] digits_bytes = null;
    if (digits != null) {
      digits_bytes = getBytes(digits + "\000");
    }
    return checkKeyBytes(divisor, callerClass, digits_bytes);
  }

  /**
   * Returns 18 for no key, otherwise the first non-zero result of the two checks. The version
   * check runs only after verification against scrambled seed B and the divisor succeeds.
   */
  static int checkKeyBytes(int divisor, Class<?> callerClass, byte[] digits_bytes) {
    if (digits_bytes == null) {
      return 18;
    }
    int ret;
    byte[] sid = new byte[17];
    writeSeedBDefault(sid);
    ret = LIC_VERIFY_RTKEY(digits_bytes, sid, divisor);
    if (ret == 0) {
      ret = LIC_CHECK_RTKEY_VERSION(digits_bytes, keyTypeCode);
    }
    return ret;
  }

  /**
   * Caches the located license file. It is reset to null when no file is found, so the next lookup
   * searches again.
   */
  private static String licensePath = null;

  public static void setLicensePath(String value) {
    synchronized (lock) {
      licensePath = value;
    }
  }

  /**
   * Search order is the explicitly set path if it exists, then the license file name in the
   * directory named by a system property (URL-decoded), then the directory holding ProductInfo's
   * class or jar.
   */
  private static String findLicenseFile() {
    if (licensePath != null && new File(licensePath).exists()) {
      return licensePath;
    }
    File file = null;
    String dataDir = System.getProperty("SyncAppDataDirectory");
    if (!StringUtil.isNullOrEmpty(dataDir)) {
      dataDir += "/cdata.jdbc.redis.lic";
      file = new File(URLDecoder.decode(dataDir));
      if (file.exists()) {
        return licensePath = file.getAbsolutePath();
      }
    }
    // Fall back to the directory that holds the driver jar
    Class<?> op = new ProductInfo().getClass();
    String cf = "/" + op.getName().replace('.', '/') + ".class";
    String path = op.getResource(cf).getFile();
    int start = 0;
    int end = path.length();
    if (path.startsWith("file:")) {
      start = 5;
    }
    end = path.indexOf("!");
    if (end < 0) {
      end = path.length();
    }
    int newEnd = path.lastIndexOf("cdata.jdbc.redis.jar", end);
    if (newEnd < 0) {
      // The assignment inside the call also resets end, which is replaced on the next lines
      // anyway.
      newEnd = path.lastIndexOf(cf, end = path.length());
    }
    if (newEnd < 0) {
      newEnd = path.length();
    }
    end = newEnd;
    String s = path.substring(start, path.lastIndexOf("/", end));
    s += "/cdata.jdbc.redis.lic";
    file = new File(URLDecoder.decode(s));
    if (file.exists()) {
      return licensePath = file.getAbsolutePath();
    }
    return licensePath = null;
  }

  // Strips any of the given characters from both ends of the string
  private static String trimChars(String s, String chars) {
    char[] sChars = s.toCharArray();
    int start = 0;
    int end = sChars.length;
    while (start < end && chars.indexOf(sChars[start]) > -1) {
      ++start;
    }
    while (start < end && chars.indexOf(sChars[end - 1]) > -1) {
      --end;
    }
    if (start > 0 || end < sChars.length) {
      s = s.substring(start, end);
    }
    return s;
  }

  /**
   * Returns 6 when the section has no "@" value, 7 when the decoded key starts with zero, 10 for
   * an invalid key class, 8 for a missing activation entry or a failed signature, and otherwise
   * the expiration check result. A database connection takes precedence over the file. With
   * neither, the map stays empty and the result is 6.
   */
  private static int readLicenseRecord(String path, byte[] seedA_bytes, String nodeid, String[] digits_out, byte[][] digits_bytes_out, String[] product_out) throws Exception {
    boolean keyExists = false;
    String productname = null;
    // A '*' (42) in the first byte marks a key that is not bound to a machine.
    byte[] machine_bytes = new byte[20];
    machine_bytes[0] = (byte) 42;
    machine_bytes[1] = 0;
    Hashtable<String, String> regkeyMap = new Hashtable<String, String>();
    BufferedReader br = null;
    String licFile = null;
    synchronized (lock) {
      licFile = findLicenseFile();
    }
    Connection cn = NameUtils.getConnection();
    if ((cn != null) || (licFile != null)) {
      try {
        if (cn != null) {
          try {
            PreparedStatement ps = cn.prepareStatement("SELECT * FROM app_settings WHERE section=? AND name=?");
            ps.setString(1, "License");
            ps.setString(2, "cdata.redis.syncops.lic");
            ResultSet rs = ps.executeQuery();
            // Only the last matching row's value is kept.
            while (rs.next()) {
              br = new BufferedReader(new StringReader(rs.getString("value")));
            }
          } finally {
            if (cn != null) {
              try {
                cn.close();
              } catch (Exception ex) {}
            }
          }
        } else {
          br = new BufferedReader(new FileReader(licFile));
        }
        if (br != null) {
          String line;
          String _QUOT = "\"";
          String _HKLM = "[HKEY_LOCAL_MACHINE\\";
          // A header line starts a section, which runs until a blank line or the end of input. A
          // line such as "\"@\"=\"ABC\"" yields name @ and value ABC. Values are collected only
          // from the section matching path, but the product name is taken from any section.
          while ((line = br.readLine()) != null) {
            if (line.startsWith(_HKLM)) {
              boolean chosenKey = line.equals(_HKLM + path + "]");
              while (((line = br.readLine()) != null) && (line.length() != 0)) {
                int idx = line.indexOf("=");
                if (idx < 0) {
                  continue;
                }
                String name = trimChars(line.substring(0, idx), _QUOT);
                String value = trimChars(line.substring(idx + 1), _QUOT);
                if (chosenKey) {
                  regkeyMap.put(name, value);
                }
                if (name.equals(DataSync.GetPROD())) {
                  product_out[0] = value;
                }
              }
            }
          }
        }
      } finally {
        if (br != null) {
          br.close();
        }
      }
    }
    if (!regkeyMap.containsKey("@")) {
      return 6;
    }
    digits_out[0] = regkeyMap.get("@");
    digits_bytes_out[0] = getBytes(digits_out[0] + "\000");
    // The key is decoded in place, and byte 5 of the result is the class byte tested below.
    decodeKey(digits_bytes_out[0], 0);
    if (digits_bytes_out[0][0] == 0) {
      return 7;
    }
    if (!LIC_CLASS_VALID(digits_bytes_out[0][5])) {
      return 10;
    }
    byte[] seedC_bytes = null;
    // Keys that need no activation keep the '*' marker. Otherwise the node id bytes bind the
    // signature to this machine.
    if (LIC_CLASS_NOACTIVATION(digits_bytes_out[0][5])) {
      machine_bytes[0] = (byte) 42;
      machine_bytes[1] = 0;
    } else {
      machine_bytes = getBytes(nodeid);
    }
    Object fsid = null;
    try {
      // The lookup name comes from the first 8 machine bytes. Expiring keys instead use an entry
      // name other than @, RTK, BLD and PROD, and because Hashtable iteration order is
      // unspecified, any such entry may be chosen.
      String key = getString(machine_bytes, 0, 8);
      if (LIC_CLASS_EXPIRING(digits_bytes_out[0][5])) {
        for (String name : regkeyMap.keySet()) {
          if (!name.equalsIgnoreCase("@") &&
              !name.equalsIgnoreCase("RTK") && 
              !name.equalsIgnoreCase("BLD") && 
              !name.equalsIgnoreCase("PROD")) {
            key = name;
            machine_bytes = getBytes(key);
            break;
          }
        }
      }
      // Every name beginning with '*' collapses to "*", so unbound keys look up the "*" entry. An
      // empty name throws here and the catch turns it into 8.
      if (key.charAt(0) == '*') {
        key = "*";
      }
      String someRTKey = null;
      if (regkeyMap != null) {
        someRTKey = regkeyMap.get(key);
      }
      if (someRTKey == null) {
        return 8;
      }
      seedC_bytes = getBytes(someRTKey + "\000");
    } catch (Exception ex) {
      return 8;
    }
    int ret;
    // With the '*' marker, no machine bytes are passed, so the signature is checked without
    // machine binding.
    if (machine_bytes[0] == 42) {
      ret = LIC_VERSIG(digits_bytes_out[0], null, seedC_bytes, seedA_bytes);
    } else {
      ret = LIC_VERSIG(digits_bytes_out[0], machine_bytes, seedC_bytes, seedA_bytes);
    }
    if (ret == 0) {
      ret = LIC_CHECK_DTKEY_VERSION(digits_bytes_out[0], keyTypeCode);
    }
    // Any signature or version failure is reported uniformly as 8.
    if (ret != 0) {
      return 8;
    }
    return LIC_CHECK_EXPIRATION(digits_bytes_out[0]);
  }

  /**
   * Single-control keys carry a slot number as two ASCII digits at bytes 6 and 7. For example, '0'
   * and '3' give 3, which must equal divisor.
   */
  private static int checkLicenseSlot(String path, byte[] seedA_bytes, int divisor, String nodeid, String[] digits_out, byte[][] digits_bytes_out, String[] product_out) throws Exception {
    int status = readLicenseRecord(path, seedA_bytes, nodeid, digits_out, digits_bytes_out, product_out);
    if (status != 0) {
      return status;
    }
    if (digits_bytes_out[0] == null) {
      return status;
    }
    if (!LIC_CLASS_SINGLECONTROL(digits_bytes_out[0][5])) {
      return status;
    }
    // Two-digit slot number stored at positions 6 and 7 of the key
    byte[] ver = digits_bytes_out[0];
    int ck = 10 * (ver[6] - 48) + ver[7] - 48;
    if (divisor == ck) {
      return 0;
    }
    // Non-zero statuses returned earlier, so firstStatus is always 0 here. A status 5 from the
    // slot-specific section therefore reports success.
    int firstStatus = status;
    String s2 = path + "\\" + divisor;
    // On a slot mismatch, the section named path\divisor is read next, overwriting the output
    // slots.
    status = readLicenseRecord(s2, seedA_bytes, nodeid, digits_out, digits_bytes_out, product_out);
    if (status != 0) {
      if (status == 5) {
        return firstStatus;
      }
      return status;
    }
    if (!LIC_CLASS_SINGLECONTROL(digits_bytes_out[0][5])) {
      return 10;
    }
    ck = 10 * (digits_bytes_out[0][6] - 48) + digits_bytes_out[0][7] - 48;
    if (divisor != ck) {
      return 11;
    }
    return 0;
  }

  public static String getLicenseInfo(int divisor, Class<?> callerClass, int[] status, int[] daysRemaining) throws Exception {
    String[] licRef = new String[1];
    return getLicenseInfo(divisor, callerClass, status, licRef, daysRemaining);
  }

  static String getLicenseInfo(int divisor, Class<?> callerClass, int[] status, String[] id, int[] daysRemaining) throws Exception {
    byte[][] digits_bytes = new byte[1][];
    return getLicenseInfo(divisor, callerClass, status, id, digits_bytes, daysRemaining);
  }

  static String getLicenseInfo(int divisor, Class<?> callerClass, int[] status, String[] id, byte[][] digits_bytes, int[] daysRemaining) throws Exception {
    // The shorter overloads supply fresh id and key slots, and here the node id from
    // LIC_GETNODEID.
    return getLicenseInfo(divisor, callerClass, status, id, digits_bytes, LIC_GETNODEID(), daysRemaining);
  }

  static String getLicenseInfo(int divisor, Class<?> callerClass, int[] status, String[] id, byte[][] digits_bytes, String nodeid, int[] daysRemaining) throws Exception {
    String product = "Acme Redis Sync";
    if (callerClass != null) {
      product += " (" + callerClass.getName() + ")";
    }
    String msg = product + ". ";
    // This is preset so that every failure leaves -1.
    daysRemaining[0] = -1;
    byte[] seedA_bytes = new byte[16];
    writeSeedA(seedA_bytes);
    String[] product_out = new String[1];
    status[0] = checkLicenseSlot(registryKey, seedA_bytes, divisor, nodeid, id, digits_bytes, product_out);
    // For statuses 0, 8 and 9 the id is masked for display. "ABCD-EFGH-IJKL-MNOP-QRST-UV" loses
    // its dashes, gains "X", and its first 19 characters are regrouped in fives, then "*-*****" is
    // appended, giving "XABCD-EFGHI-JKLMN-OPQR*-*****".
    if (status[0] == 0 || status[0] == 8 || status[0] == 9) {
      id[0] = id[0].replaceAll("-", "");
      if (!id[0].startsWith("X")) {
        id[0] = "X" + id[0];
      }
      int count = 0;
      String s2 = "";
      for (int i=0; i<id[0].length(); i++) {
  	    char c = id[0].charAt(i);
	    if (count > 0 && (count % 5) == 0) {
	      s2 += "-";
	    }
	    s2 += c;
	    if (++count >= 19) {
	      break;
	    }
	  }
      id[0] = s2 + "*-*****";
    }
    if (status[0] != 0) {
      String tailMsg = null;
      switch (status[0]) {
      case 8:
        tailMsg = "This system contains a license for Acme Redis Sync that has been installed but not activated.  You must re-activate this license on this system";
        break;
      case 9:
        tailMsg = "This system contains a license for Acme Redis Sync that has expired.  Please visit www.acme.example or email support@acme.example for information on purchasing a license or extending your trial";
        break;
      default:
        tailMsg = "Could not find a valid license for using Acme Redis Sync on this system.  To obtain a trial license, please visit www.acme.example or email support@acme.example";
        break;
      }
      char alpha_status = (char) (65 + status[0]);
      throw new FunctionException("rsb:license", msg + tailMsg + " [code: " + alpha_status + " nodeid: " + nodeid + "].");
    }
    // On success, expiring-class and subscription keys report days left instead of the masked id.
    daysRemaining[0] = LIC_DAYS_TO_EXPIRATION(digits_bytes[0]);
    if ((digits_bytes[0] != null) && LIC_CLASS_EXPIRING(digits_bytes[0][5])) {
      return "EXPIRING TRIAL [" + LIC_DAYS_TO_EXPIRATION(digits_bytes[0]) + " DAYS LEFT]";
    }
    if ((digits_bytes[0] != null) && isSubscription(digits_bytes[0])) {
      return "EXPIRING SUBSCRIPTION [" + LIC_DAYS_TO_EXPIRATION(digits_bytes[0]) + " DAYS LEFT]";
    }
    return id[0];
  }

  /**
   * Checks for a three-letter ASCII marker at bytes 6 to 8 of the decoded key.
   */
  private static boolean isSuaLicense(byte[] digits_bytes) {
    return (digits_bytes != null) && (digits_bytes.length >= 9) && 
        ((char) digits_bytes[6] == 'S') &&
        ((char) digits_bytes[7] == 'U') && 
        ((char) digits_bytes[8] == 'A');
  }

  /**
   * A key is a subscription when byte 6 is 'Y' (which needs at least 7 bytes) or when the marker
   * at bytes 6 to 8 is present. A null key is false on both paths.
   */
  public static boolean isSubscription(byte[] digits_bytes) {
    return (digits_bytes != null) && ((digits_bytes.length >= 7) && ((char) digits_bytes[6] == 'Y') || isSuaLicense(digits_bytes));
  }
}
