/*
 * Decides whether this driver may run, by one of two routes. isLicensed grants use once per
 * process when a class named at runtime is loaded from inside a jar and the first caller on the
 * stack from a second package directly implements it. Otherwise a stored license is read from a
 * database setting or from a license file in registry-export text form. Its key is then decoded,
 * and its signature, version and node are checked against this system's node id. buildLicenseInfo
 * turns the resulting status into a masked key or expiry text, or throws ApiException2, and the
 * shared lock guards the cached file path and the lazily computed licenseState.
 */
package GardeZa;

import cdata.jdbc.csv.DataSync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class LicenseChecker2 extends LicenseBase {

  private static Date epochDate = new Date(0L);
  private static Date epochDateCopy = new Date(0L);

  private static final Object lock = new Object();
  /**
   * 0 means not yet checked, 1 means licensed and 2 means checked and not licensed. isLicensed
   * sets it once, and the answer stays cached for the process.
   */
  private static int licenseState = 0;

  public static final char keyMarker = 'D';

  /**
   * Holds the result cached by findLicenseFile, and can also be set by setLicenseFile. It is
   * cleared to null when no file is found.
   */
  private static String licenseFilePath = null;

  private final static String REGISTRY_KEY_PATH = "SOFTWARE\\CData\\RT\\RVPDV";

  /**
   * Writes 16 bytes, so vA must hold at least 16. A nonzero toUpper then runs the buffer through
   * transformSegment.
   */
  static void fillSegmentA(byte[] vA, int toUpper) {
    int i = 0;
    vA[i++] = 'K';vA[i++] = 'E';vA[i++] = 'Y';vA[i++] = 'P';vA[i++] = 'L';vA[i++] = 'A';
    vA[i++] = 'C';vA[i++] = 'E';vA[i++] = 'H';vA[i++] = 'O';
    vA[i++] = 'L';vA[i++] = 'D';vA[i++] = 'E';vA[i++] = 'R';
    vA[i++] = '0';vA[i++] = '0';
    if(toUpper != 0) transformSegment(vA, (byte)'P',(byte)'V');
  }

  static void fillSegmentADefault(byte[] vA) {
    fillSegmentA(vA, 1);
  }

  /**
   * Writes 16 bytes; checkLicenseData passes a 17-byte buffer, which leaves the last byte zero.
   */
  static void fillSegmentB(byte[] vB, int toUpper) {
    int i = 0;
    vB[i++] = 'K';vB[i++] = 'E';vB[i++] = 'Y';vB[i++] = 'P';
    vB[i++] = 'L';vB[i++] = 'A';vB[i++] = 'C';vB[i++] = 'E';
    vB[i++] = 'H';vB[i++] = 'O';vB[i++] = 'L';vB[i++] = 'D';
    vB[i++] = 'E';vB[i++] = 'R';vB[i++] = '0';vB[i++] = '1';
    if(toUpper != 0) transformSegment(vB, (byte)'P',(byte)'V');
  }

  static void fillSegmentBDefault(byte[] vB) {
    fillSegmentB(vB, 1);
  }

  public static void fillSegmentARaw(byte[] vA) {
    fillSegmentA(vA, 0);
  }

  /**
   * The state is read outside the lock and again inside it, so only one thread runs the check and
   * later calls skip the lock.
   */
  public static boolean isLicensed() {
    if ( licenseState == 0 ) {


      synchronized ( lock ) {
        if ( licenseState == 0 ) {
          // The state is set to 2 before the check, so any Throwable swallowed below leaves the
          // answer false instead of causing a recheck.
          licenseState = 2;

          try {
            final String srbinPackage = String.format("%1$s%2$s%2$s%3$su%2$s.", 'r', 's', 'b');
            final String syncobjectsPackage = srbinPackage + String.format("s%1$s%2$sco%3$ss.", 'y', 'n', 'p');
            final Class srbinOperation = Class.forName(srbinPackage + String.format("%1$s%2$s%3$sOperation", 'R', 'S', 'B'));

            boolean badContext = false;

            // The stack is examined only when the loaded class's resource URL shows it inside a
            // jar whose name begins with the first package prefix.
            if ( srbinOperation == null ||
               !srbinOperation.
                  getResource("/" + srbinOperation.
                                  getName().
                                  replace('.', '/') + ".class").toString().contains(srbinPackage + "jar!") )
              badContext = true;

            if ( !badContext ) {

              // Only the first frame whose class is in the second package is examined. Use is
              // granted only if that class lists the loaded class among its directly declared
              // interfaces.
              for ( StackTraceElement ste : Thread.currentThread().getStackTrace() ) {
                if ( ste.getClassName().startsWith(syncobjectsPackage) ) {
                  for ( Class iface : Class.forName(ste.getClassName()).getInterfaces() )
                    if ( iface.equals(srbinOperation) ) {
                      licenseState = 1;
                      break;
                    }
                  break;
                }
              }
            }
          } catch ( Throwable ignore ) { }
        }
      }
    }
    return licenseState == 1;
  }

  /**
   * Maps status 9 and status 8 to short labels, and returns null for any other status.
   */
  static String describeStatus(int checkValue) {
    if ( checkValue == 9)
      return "<EXPIRED TRIAL KEY>";
    if ( checkValue == 8)
      return "<LICENSE ACTIVATION REQUIRED>";
    return null;
  }

  public static void verifyLicenseKey(int node,
                                      Class clazz,
                                      String dtKey,
                                      int[] errMessage ) {
    // The key is passed as bytes with a trailing NUL. A null key stays null, and checkLicenseData
    // then returns 18.
    byte[] data = dtKey != null ? getBytes(dtKey + "\0") : null;

    verifyLicenseData(node, clazz, data, errMessage);
  }

  /**
   * On any nonzero result this defers to getLicenseInfo, which throws ApiException2 for
   * stored-license errors. Checked exceptions are rethrown unchecked, keeping only the message.
   */
  public static void verifyLicenseData(int node,
                                       Class clazz,
                                       byte[] keyData,
                                       int[] errMessage ) {
    int result = checkLicenseData(node, clazz, keyData);

    if ( result != 0 ) {
      try {
        getLicenseInfo( node, clazz, new int[1], errMessage );
      } catch ( Exception exc ) {
        throw new RuntimeException(exc.getMessage());
      }
    }
  }

  static int checkLicenseKey(int node,
                             Class clazz,
                             String dtKey ) {
    byte[] data = dtKey != null ? getBytes(dtKey + "\0") : null;

    return checkLicenseData(node, clazz, data);
  }

  /**
   * Verifies the runtime key against segment B for the node. Only if that gives 0 does the version
   * check with keyMarker run, and the first nonzero status is returned.
   */
  static int checkLicenseData(int node,
                              Class clazz,
                              byte[] keyData) {
    byte[] segment;
    int result;

    // -------------------------------------------------
    // Prepare
    // -------------------------------------------------
    if ( keyData == null )
      return 18;

    // -------------------------------------------------
    // Verification segment
    // -------------------------------------------------
    segment = new byte[17];
    fillSegmentBDefault(segment);

    // -------------------------------------------------
    // Verify the key
    // -------------------------------------------------
    result = LIC_VERIFY_RTKEY(keyData, segment, node);
    if ( result == 0 )
      result = LIC_CHECK_RTKEY_VERSION(keyData, keyMarker);

    return result;
  }

  /**
   * Set under the lock; findLicenseFile uses this path only while the file exists.
   */
  public static void setLicenseFile(String file) {
    synchronized ( lock ) {
      licenseFilePath = file;
    }
  }

  /**
   * Searches in order: the set or cached path if it still exists, then the license file in the
   * SyncAppDataDirectory property's directory, then the one in the directory of the jar holding
   * JarLocator. Callers hold the lock because the cache is written here.
   */
  private static String findLicenseFile() {
    String configFile;

    if ( licenseFilePath != null && new File(licenseFilePath).exists() )
      return licenseFilePath;


    String syncAppDataDirectory = System.getProperty("SyncAppDataDirectory");
    if ( !StringUtil2.isNullOrEmpty(syncAppDataDirectory) ) {
      configFile = syncAppDataDirectory + "/cdata.jdbc.csv.lic";
      File fullFile = new File(URLDecoder.decode(configFile));
      if ( fullFile.exists() )
        return licenseFilePath = fullFile.getAbsolutePath();
    }

    Class clazz = new JarLocator().getClass();

    String classResName = "/" + clazz.getName().replace('.', '/') + ".class";

    String filenameParts;
    int index;

    // Takes the file part of the class resource URL. For a class inside the expected jar at
    // file:/opt/lib/<jar>!/..., the file: prefix is skipped and the search stops at the !, so
    // /opt/lib becomes the directory.
    filenameParts = clazz.getResource(classResName).getFile();
    index = 0;

    if (filenameParts.startsWith("file:"))
      index = 5;

    final int shebang = filenameParts.indexOf("!");

    final int length = shebang < 0 ? filenameParts.length() : shebang;
    int licenseOffset = filenameParts.lastIndexOf("cdata.jdbc.csv.jar", length);
    if ( licenseOffset < 0 )
      licenseOffset = filenameParts.lastIndexOf(classResName, filenameParts.length());
    if ( licenseOffset < 0 )
      licenseOffset = filenameParts.length();
    filenameParts = filenameParts.substring(index, filenameParts.lastIndexOf("/", licenseOffset));
    configFile = filenameParts + "/cdata.jdbc.csv.lic";

    // Percent escapes such as %20 are decoded before the file is tested.
    File file = new File(URLDecoder.decode(configFile));
    if ( file.exists() )
      return licenseFilePath = file.getAbsolutePath();
    licenseFilePath = null;

    return null;
  }

  /**
   * Strips any characters of qChars from both ends. With a quote set, "\"abc\"" gives abc, a
   * string of only quotes gives an empty string, and untouched input is returned as the same
   * instance.
   */
  private static String trimChars(String val, String qChars) {
    char[] qCharArray = val.toCharArray();
    int   beg = 0, end = qCharArray.length;

    while ( beg < end ) {
      if ( qChars.indexOf(qCharArray[beg]) > -1 )
        ++beg;
      else break;
    }
    while ( beg < end ) {
      if ( qChars.indexOf(qCharArray[end - 1]) > -1 )
        --end;
      else break;
    }
    return (beg > 0 || end < qCharArray.length) ?
              val.substring(beg, end) : val;
  }



  /**
   * Returns 6 when there is no license source or no @ entry, 7 when the decoded key's first byte
   * is 0, 10 for an invalid key class, and 8 when the column lookup, signature or key version
   * fails. Otherwise it returns the expiration check's status, after filling key and keyBytes with
   * the stored key text and its decoded bytes.
   */
  private static int loadLicenseEntry(final String regPath,
                                      final byte[] keyData,
                                      final String overrideColumnName,
                                      final String[] key,
                                      final byte[][] keyBytes,
                                      final String[] extraProdData) throws Exception {


    // A '*' in the first byte selects a signature check without an activation column.
    byte[] regCheckColumn = new byte[20];

    Hashtable storedKeyData;

    String filePath;

    int    returnValue = 0;

    regCheckColumn[0] = '*';
    regCheckColumn[1] = 0;

    Connection connection;
    BufferedReader bufferedReader;

    synchronized ( lock ) {
      filePath = findLicenseFile();
    }

    // When a database connection opens, its setting is read and the license file is ignored.
    connection = StringUtil3.openDatabase();
    if ( connection == null && filePath == null ) {
      return 6;
    }

    storedKeyData = new Hashtable();

    final String quotes = "\"";

    bufferedReader = null;
    String data;

    try {
      if (connection != null) {
        try {
          PreparedStatement ps = connection.prepareStatement("SELECT * FROM app_settings WHERE section=? AND name=?");
          ps.setString(1, "License");
          ps.setString(2, "cdata.csv.syncops.lic");
          ResultSet rs = ps.executeQuery();
          // If several rows match, the last row's value is the one read.
          while (rs.next()) {
            bufferedReader = new BufferedReader(new StringReader(rs.getString("value")));
          }
        } finally {
          try {
            if (connection != null) {
              connection.close();
            }
          } catch (Exception e) {
          }
        }
      } else {
        bufferedReader = new BufferedReader(new FileReader(filePath));
      }

      if (bufferedReader != null) {

        String registryHeader = "[HKEY_LOCAL_MACHINE\\";
        boolean doRead;
        String keyName;
        String value;
        int    index;

        while ( (data = bufferedReader.readLine()) != null)
        {
          if (data.startsWith(registryHeader) )
          {
            // Every section is read up to its blank line, but only pairs under a header naming
            // exactly regPath are stored.
            doRead = ( data.equals(registryHeader + regPath + "]") );

            while ((data = bufferedReader.readLine() ) != null &&
                   data.length() != 0) {
              index = data.indexOf("=");
              if ( index < 0 )
                continue;
              // Names and values lose their surrounding double quotes, and lines without = are
              // skipped.
              keyName = trimChars(data.substring(0, index), quotes);
              value   = trimChars(data.substring(index + 1), quotes);
              if (doRead) {
                storedKeyData.put(keyName, value);
              }

              String[] prod = new String[2];
              DataSync.GetPROD(prod);
              // A pair whose name equals the product name from DataSync.GetPROD is recorded from
              // any section, not only from regPath.
              if (keyName.equals(prod[0])) {
                extraProdData[0] = value;
              }
            }
          }
        }
      }
    } finally {
      if (bufferedReader != null) {
        bufferedReader.close();
      }
    }

    if ( !storedKeyData.containsKey("@") )
      return 6;


    key[0] = (String)storedKeyData.get("@");


    // The key text gets a trailing NUL and is decoded in place. Byte 5 of the result is the key
    // class that the checks below read.
    keyBytes[0] = getBytes(key[0] + "\0");

    decodeKey(keyBytes[0], 0);
    if (keyBytes[0][0] == 0)
      return 7;
    if ( !LIC_CLASS_VALID(keyBytes[0][5]) )
      return 10;

    if ( LIC_CLASS_NOACTIVATION(keyBytes[0][5] ) ) { // no activation required
      regCheckColumn[0] = '*';
      regCheckColumn[1] = 0;
    }
    else {
      // Keys that need activation use a column named by overrideColumnName, which buildLicenseInfo
      // fills with the node id.
      regCheckColumn = getBytes(overrideColumnName);
    }

    String configKey = null;
    byte[] sigSeg    = null;

    try {
      configKey = getString(regCheckColumn, 0, 8);

      // Expiring keys instead use the first stored name that is not @, RTK, BLD or PROD. When
      // several names qualify, Hashtable enumeration order decides.
      if ( LIC_CLASS_EXPIRING(keyBytes[0][5]) ) {
        for (Enumeration keys=storedKeyData.keys(); keys.hasMoreElements(); ) {
          String newKey = (String)keys.nextElement();
          if ( !(newKey.equalsIgnoreCase("@") || newKey.equalsIgnoreCase("RTK") || newKey.equalsIgnoreCase("BLD") || newKey.equalsIgnoreCase("PROD")) ) {
            configKey = newKey;
            regCheckColumn = getBytes(configKey);
            break;
          }
        }
      }


      // Any column name starting with * is looked up as * itself. A missing value, or any
      // exception in this block, gives 8.
      if ( configKey.charAt(0) == '*' )
        configKey = "*";
      if ( storedKeyData != null )
        configKey =  (String)storedKeyData.get(configKey);

      if ( configKey == null )
        return 8;

      sigSeg = getBytes(configKey + "\0");
    }
    catch ( Exception exc ) {
      return 8;
    }

    // With '*' the signature is verified without a column; otherwise the column name bytes take
    // part in the check.
    if (regCheckColumn[0] == '*')
      returnValue = LIC_VERSIG(keyBytes[0], null, sigSeg, keyData );
    else
      returnValue = LIC_VERSIG(keyBytes[0], regCheckColumn, sigSeg, keyData );

    if ( returnValue == 0 )
      returnValue = LIC_CHECK_DTKEY_VERSION(keyBytes[0], keyMarker);

    // Signature failures and version failures are both reported as 8.
    if ( returnValue != 0 )
      return 8;

    returnValue = LIC_CHECK_EXPIRATION(keyBytes[0]);

    return returnValue;
  }

  /**
   * Loads the entry at regPath. For single-control key classes, the two-digit node number in key
   * bytes 6 and 7 must equal nodeID. If it does not, the entry at regPath\nodeID is loaded and
   * must match instead, or the result is 11 (10 if that key is not single-control).
   */
  private static int validateLicenseNode(final String regPath,
                                         final byte[] keyData,
                                         final int nodeID,
                                         final String overrideColumnName,
                                         final String[] key,
                                         final byte[][] keyBytes,
                                         final String[] extraProdData ) throws Exception {

    int i;
    int errorStatus;
    errorStatus = loadLicenseEntry(regPath, keyData, overrideColumnName, key, keyBytes, extraProdData );
    if ( errorStatus != 0 )
      return errorStatus;

    if ( keyBytes[0] == null )
      return errorStatus;
    if ( !LIC_CLASS_SINGLECONTROL(keyBytes[0][5]) )
      return errorStatus;

    // get specified node value
    i = 10 * (((int)keyBytes[0][6]) - ((int)'0')) +
            ((int)keyBytes[0][7]) - ((int)'0');

    if ( nodeID == i ) {
      return 0;
    }


    // Didn't match, look for the specific registry entry from which to read

    int saved;

    // errorStatus is always 0 at this point, so a status of 5 from the node-specific lookup
    // returns 0.
    saved = errorStatus;
    errorStatus = loadLicenseEntry(regPath + "\\" + nodeID, keyData, overrideColumnName, key, keyBytes, extraProdData );
    if ( errorStatus != 0 ) {
      if (errorStatus == 5)
        return saved;
      return errorStatus;
    }

    if ( !LIC_CLASS_SINGLECONTROL(keyBytes[0][5]) )
      return 10;

    // get specified node value
    i = 10 * (((int)keyBytes[0][6]) - ((int)'0')) +
            ((int)keyBytes[0][7]) - ((int)'0');

    if ( nodeID == i ) {

      return 0;
    }
    else return 11; // license is for a different node


  }
  /**
   * Chains through getLicenseInfoWithNames and getLicenseInfoFull, which supply fresh key holders
   * and this system's node id.
   */
  public static String getLicenseInfo(int node,
                                      Class clazz,
                                      int[] errMessage,
                                      int[] daysToExpiration ) throws Exception {
    return getLicenseInfoWithNames(node, clazz, errMessage, new String[1], daysToExpiration);
  }

  static String getLicenseInfoWithNames(int node,
                                        Class clazz,
                                        int[] errMessage,
                                        String[] key,
                                        int[] daysToExpiration) throws Exception {
    return getLicenseInfoFull(node, clazz, errMessage, key, new byte[1][], daysToExpiration);
  }

  static String getLicenseInfoFull(int node,
                                   Class clazz,
                                   int[] errMessage,
                                   String[] key,
                                   byte[][] keyBytes,
                                   int[] daysToExpiration) throws Exception {

    String fileID = LIC_GETNODEID();
    return buildLicenseInfo(node, clazz, errMessage, key, keyBytes, fileID, daysToExpiration);
  }

  /**
   * Returns the display key or expiry text. It throws ApiException2 on any nonzero status.
   * errMessage[0] receives the status, and daysToExpiration[0] is -1 unless validation passed.
   */
  static String buildLicenseInfo(int node, Class clazz, int[] errMessage, String[] key, byte[][] keyBytes, String nodeId, int[] daysToExpiration) throws Exception {

    byte[] segment;

    String prefix = "Examplesoft CSV Sync";

    // The calling class, when given, is named in parentheses inside every error message.
    if (clazz != null) {
      prefix += " (" + clazz.getName() + ")";
    }
    prefix += ". ";
    String result;

    daysToExpiration[0] = -1;

    segment = new byte[16];
    fillSegmentADefault(segment);
    // Segment A is passed as the key data, and the node id as the activation column name.
    errMessage[0] = validateLicenseNode(REGISTRY_KEY_PATH, segment, node, nodeId, key, keyBytes, new String[1] );
    String newKey;
    char ch;
    // For valid, inactive or expired keys, the key text is masked: dashes are removed, an X prefix
    // is ensured, the first 19 characters are regrouped in fives, and *-***** is appended. So
    // 12345-67890-ABCDE-FGHIJ becomes X1234-56789-0ABCD-EFGH*-*****.
    if (errMessage[0] == 0 || errMessage[0] == 8 || errMessage[0] == 9) {
      key[0] = key[0].replaceAll("-", "");
      if (! key[0].startsWith("X")) {
        key[0] = "X" + key[0];
      }
      int cnt = 0;
      newKey = "";
      for (int i = 0; i < key[0].length(); i++) {
        ch = key[0].charAt(i);
        if (cnt > 0 && cnt % 5 == 0) {
          newKey += "-";
        }
        newKey += ch;
        cnt++;
        if (cnt >= 19) {
          break;
        }
      }
      key[0] = newKey + "*-*****";
    }
    if ( errMessage[0] != 0 ) {

      String errMsg;

      switch ( errMessage[0] ) {

          case 8 :
            errMsg = prefix +
                         "This system contains a license for " +
                         "Examplesoft CSV Sync " +
                         "that has been installed but not activated.  " +
                         "You must re-activate this license on this system";
            break;

          case 9 :
            errMsg = prefix +
                         "This system contains a license for " +
                         "Examplesoft CSV Sync " +
                         "that has expired.  " +
                         "Please visit www.examplesoft.example or " +
                         "email support@examplesoft.example for information on purchasing a license " +
                         "or extending your trial";
            break;

          default :
            errMsg =  prefix +
                          "Could not find a valid license for using " +
                          "Examplesoft CSV Sync " +
                          "on this system.  To obtain a trial license, " +
                          "please visit www.examplesoft.example or email support@examplesoft.example";
            break;

      }
      ch = (char)('A' + errMessage[0]);
      throw new ApiException2("rsb:license", errMsg +  " [code: " + ch + " nodeid: " + nodeId + "].");
    }

    // Trial keys and the subscriptions that isExpiring detects report their days left; every other
    // key returns the masked key.
    daysToExpiration[0] = LIC_DAYS_TO_EXPIRATION(keyBytes[0]);
    if ( keyBytes[0] != null && LIC_CLASS_EXPIRING(keyBytes[0][5]) )
      result = "EXPIRING TRIAL [" + LIC_DAYS_TO_EXPIRATION(keyBytes[0]) + " DAYS LEFT]";
    else if (keyBytes[0] != null && isExpiring(keyBytes[0]))
      result = "EXPIRING SUBSCRIPTION [" + LIC_DAYS_TO_EXPIRATION(keyBytes[0]) + " DAYS LEFT]";
    else
      result = key[0];

    return result;
  }

  private static boolean isSubscription(byte[] keyBytes) {
    // Subscription keys carry S, U and A in bytes 6 to 8.
    return (keyBytes != null) &&
           (keyBytes.length >= 8) &&
           (char)keyBytes[6] == 'S' &&
           (char)keyBytes[7] == 'U' &&
           (char)keyBytes[8] == 'A';
  }

  public static boolean isExpiring(byte[] keyBytes) {
    // A key counts as expiring when it has Y in byte 6 or is a subscription key.
    return (keyBytes != null) &&
           (( keyBytes.length >= 6 &&
             (char)keyBytes[6] == 'Y'
           ) ||
            isSubscription(keyBytes)
          );
  }
}
