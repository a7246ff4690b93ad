package LanneTro;

import cdata.jdbc.redis.redis2018LicenseInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.Hashtable;

public class LicenseChecker extends LicenseBase {
    private static String machineKey = "";
    public static final char PROD_VER_MAJ = 'D';
    private static String cachedLicensePath = null;
    private static final String REGISTRY_KEY_PATH = "SOFTWARE\\CData\\RT\\EIRDV";

    static void fillPrimaryKey(byte[] jcbyWorkBuf, int nSubKey) {
        int i = 0;
        int i2 = i + 1;
        jcbyWorkBuf[i] = (byte) 'K';
        int i3 = i2 + 1;
        jcbyWorkBuf[i2] = (byte) 'E';
        int i4 = i3 + 1;
        jcbyWorkBuf[i3] = (byte) 'Y';
        int i5 = i4 + 1;
        jcbyWorkBuf[i4] = (byte) '_';
        int i6 = i5 + 1;
        jcbyWorkBuf[i5] = (byte) 'P';
        int i7 = i6 + 1;
        jcbyWorkBuf[i6] = (byte) 'L';
        int i8 = i7 + 1;
        jcbyWorkBuf[i7] = (byte) 'A';
        int i9 = i8 + 1;
        jcbyWorkBuf[i8] = (byte) 'C';
        int i10 = i9 + 1;
        jcbyWorkBuf[i9] = (byte) 'E';
        int i11 = i10 + 1;
        jcbyWorkBuf[i10] = (byte) 'H';
        int i12 = i11 + 1;
        jcbyWorkBuf[i11] = (byte) 'O';
        int i13 = i12 + 1;
        jcbyWorkBuf[i12] = (byte) 'L';
        int i14 = i13 + 1;
        jcbyWorkBuf[i13] = (byte) 'D';
        int i15 = i14 + 1;
        jcbyWorkBuf[i14] = (byte) 'E';
        int i16 = i15 + 1;
        jcbyWorkBuf[i15] = (byte) 'R';
        jcbyWorkBuf[i16] = (byte) '1';
        if (nSubKey != 0) {
            scrambleKey(jcbyWorkBuf, (byte) 82, (byte) 86);
        }
    }

    static void fillDefaultPrimaryKey(byte[] jcbyWorkBuf) {
        fillPrimaryKey(jcbyWorkBuf, 1);
    }

    static void fillSecondaryKey(byte[] jcbyWorkBuf, int nSubKey) {
        int i = 0;
        int i2 = i + 1;
        jcbyWorkBuf[i] = (byte) 'K';
        int i3 = i2 + 1;
        jcbyWorkBuf[i2] = (byte) 'E';
        int i4 = i3 + 1;
        jcbyWorkBuf[i3] = (byte) 'Y';
        int i5 = i4 + 1;
        jcbyWorkBuf[i4] = (byte) '_';
        int i6 = i5 + 1;
        jcbyWorkBuf[i5] = (byte) 'P';
        int i7 = i6 + 1;
        jcbyWorkBuf[i6] = (byte) 'L';
        int i8 = i7 + 1;
        jcbyWorkBuf[i7] = (byte) 'A';
        int i9 = i8 + 1;
        jcbyWorkBuf[i8] = (byte) 'C';
        int i10 = i9 + 1;
        jcbyWorkBuf[i9] = (byte) 'E';
        int i11 = i10 + 1;
        jcbyWorkBuf[i10] = (byte) 'H';
        int i12 = i11 + 1;
        jcbyWorkBuf[i11] = (byte) 'O';
        int i13 = i12 + 1;
        jcbyWorkBuf[i12] = (byte) 'L';
        int i14 = i13 + 1;
        jcbyWorkBuf[i13] = (byte) 'D';
        int i15 = i14 + 1;
        jcbyWorkBuf[i14] = (byte) 'E';
        int i16 = i15 + 1;
        jcbyWorkBuf[i15] = (byte) 'R';
        jcbyWorkBuf[i16] = (byte) '2';
        if (nSubKey != 0) {
            scrambleKey(jcbyWorkBuf, (byte) 82, (byte) 86);
        }
    }

    static void fillDefaultSecondaryKey(byte[] jcbyWorkBuf) {
        fillSecondaryKey(jcbyWorkBuf, 1);
    }

    static String getStatusMessage(int statusCode) {
        if (statusCode == 9) {
            return "<EXPIRED TRIAL KEY>";
        }
        if (statusCode == 8) {
            return "<LICENSE ACTIVATION REQUIRED>";
        }
        return null;
    }

    public static String GetMachineKey() {
        return machineKey;
    }

    public static void checkRuntimeKey(int nNodeId, Class clazz, String rtKey, int[] lic_status) {
        byte[] rtKeyBytes;
        if (rtKey != null) {
            rtKeyBytes = getBytes(new StringBuffer().append(rtKey).append("\u0000").toString());
        } else {
            rtKeyBytes = null;
        }
        checkRuntimeKey(nNodeId, clazz, rtKeyBytes, lic_status);
    }

    public static void checkRuntimeKey(int nNodeId, Class clazz, byte[] rtKeyBytes, int[] lic_status) {
        if (verifyKeyBytes(nNodeId, clazz, rtKeyBytes) != 0) {
            try {
                String[] mac = {""};
                checkMachineKey(nNodeId, clazz, new int[1], mac, true, lic_status);
                if (machineKey.equals("")) {
                    machineKey = mac[0];
                }
            } catch (Exception e) {
                String VMVersion = System.getProperty("java.vm.name");
                if (VMVersion == null || !VMVersion.equalsIgnoreCase("Dalvik")) {
                    throw new RuntimeException(e.getMessage());
                }
                lic_status[0] = 10;
            }
        }
    }

    public static int verifyRuntimeKey(int nNodeId, Class clazz, String rtKey) {
        byte[] rtKeyBytes;
        if (rtKey != null) {
            rtKeyBytes = getBytes(new StringBuffer().append(rtKey).append("\u0000").toString());
        } else {
            rtKeyBytes = null;
        }
        return verifyKeyBytes(nNodeId, clazz, rtKeyBytes);
    }

    static int verifyKeyBytes(int nNodeId, Class clazz, byte[] rtKeyBytes) {
        if (rtKeyBytes == null) {
            return 18;
        }
        byte[] jcbyTmpBuf = new byte[17];
        fillDefaultSecondaryKey(jcbyTmpBuf);
        int lic_status = LIC_VERIFY_RTKEY(rtKeyBytes, jcbyTmpBuf, nNodeId);
        if (lic_status == 0) {
            return LIC_CHECK_RTKEY_VERSION(rtKeyBytes, 'D');
        }
        return lic_status;
    }

    private static Reader openLicenseReader() {
        redis2018LicenseInstaller l = new redis2018LicenseInstaller();
        ClassLoader loader = l.getClass().getClassLoader();
        if (loader == null) {
            return null;
        }
        InputStream stream = loader.getResourceAsStream("cdata.jdbc.redis.lic");
        if (stream == null) {
            return null;
        }
        return new InputStreamReader(stream);
    }

    private static String locateJarLicense() {
        String licensePath = "";
        try {
            redis2018LicenseInstaller l = new redis2018LicenseInstaller();
            Class otherclass = l.getClass();
            String resourceName = new StringBuffer("/").append(otherclass.getName().replace('.', '/')).append(".class").toString();
            String pathName = otherclass.getResource(resourceName).getFile();
            if (File.separator.equals("\\")) {
                pathName = pathName.replace('\\', '/');
            }
            int i = 0;
            if (pathName.startsWith("file:")) {
                i = 5;
            }
            int j = pathName.indexOf("!");
            if (j < 0) {
                j = pathName.length();
            }
            int k = pathName.lastIndexOf("cdata.jdbc.redis.jar", j);
            if (k < 0) {
                k = pathName.lastIndexOf("deploy.jar", pathName.length());
            }
            if (k < 0) {
                k = pathName.lastIndexOf(resourceName, pathName.length());
            }
            if (k < 0) {
                k = pathName.length();
            }
            int k2 = pathName.lastIndexOf("/", k);
            if (k2 < 0) {
                return licensePath;
            }
            String licensePath2 = URLDecoder.decode(new StringBuffer(String.valueOf(pathName.substring(i, k2))).append("/").append("cdata.jdbc.redis.lic").toString());
            return licensePath2;
        } catch (Exception e) {
            return licensePath;
        }
    }

    private static String locateUserLicense() {
        String userHome = System.getProperty("user.home");
        String licensePath = "";
        try {
            if (userHome != null) {
                if (!userHome.endsWith(File.separator)) {
                    userHome = new StringBuffer(String.valueOf(userHome)).append(File.separator).toString();
                }
                licensePath = URLDecoder.decode(new StringBuffer(String.valueOf(userHome)).append(".CData").append(File.separator).append("cdata.jdbc.redis.lic").toString());
            }
        } catch (Exception e) {
        }
        return licensePath;
    }

    private static String resolveLicensePath() {
        if (cachedLicensePath != null && new File(cachedLicensePath).exists()) {
            return cachedLicensePath;
        }
        String jarLicense = locateJarLicense();
        if (jarLicense != "") {
            File file = new File(jarLicense);
            if (file.exists()) {
                cachedLicensePath = file.getAbsolutePath();
                return cachedLicensePath;
            }
            String userLicense = locateUserLicense();
            if (userLicense != "") {
                File file2 = new File(userLicense);
                if (file2.exists()) {
                    cachedLicensePath = file2.getAbsolutePath();
                    return cachedLicensePath;
                }
            }
            cachedLicensePath = null;
            return null;
        }
        cachedLicensePath = null;
        return null;
    }

    private static String trimChars(String toTrim, String toTrimChars) {
        char[] charArray = toTrim.toCharArray();
        int end = charArray.length;
        int begin = 0;
        while (begin < end && toTrimChars.indexOf(charArray[begin]) > -1) {
            begin++;
        }
        while (begin < end && toTrimChars.indexOf(charArray[end - 1]) > -1) {
            end--;
        }
        if (begin > 0 || end < charArray.length) {
            return toTrim.substring(begin, end);
        }
        return toTrim;
    }

    private static int readRegistryLicense(String serialKeyBase, byte[] jcbyLogKey, String[] serialNum, byte[][] jcbyVerifyBlocks) throws IOException {
        byte[] jcbyClassId = new byte[20];
        jcbyClassId[0] = 42;
        jcbyClassId[1] = 0;
        String rootPath = resolveLicensePath();
        Reader r = null;
        if (rootPath == null) {
            r = openLicenseReader();
        } else {
            r = new FileReader(rootPath);
        }
        if (r == null) {
            return 6;
        }
        Hashtable hashtable = new Hashtable();
        BufferedReader reader = new BufferedReader(r);
        try {
            String key = new StringBuffer().append("[HKEY_LOCAL_MACHINE\\").append(serialKeyBase).append("]").toString();
            String line = null;
            while (true) {
                String readLine = reader.readLine();
                line = readLine;
                if (readLine == null) {
                    break;
                } else if (line.equalsIgnoreCase(key)) {
                    break;
                }
            }
            if (line == null) {
                return 6;
            }
            String trimChars = "\"";
            while (true) {
                String readLine2 = reader.readLine();
                line = readLine2;
                if (readLine2 == null) {
                    break;
                }
                if (line.length() == 0) {
                    break;
                }
                int location = line.indexOf("=");
                hashtable.put(trimChars(line.substring(0, location), trimChars), trimChars(line.substring(location + 1), trimChars));
            }
            reader.close();
            if (!hashtable.containsKey("@")) {
                return 6;
            }
            serialNum[0] = (String) hashtable.get("@");
            jcbyVerifyBlocks[0] = getBytes(new StringBuffer().append(serialNum[0]).append("\u0000").toString());
            decodeBlock(jcbyVerifyBlocks[0], 0);
            if (jcbyVerifyBlocks[0][0] == 0) {
                return 7;
            }
            if (!LIC_CLASS_VALID(jcbyVerifyBlocks[0][5])) {
                return 10;
            }
            if (LIC_CLASS_NOACTIVATION(jcbyVerifyBlocks[0][5])) {
                jcbyClassId[0] = 42;
                jcbyClassId[1] = 0;
            } else {
                jcbyClassId = getBytes(LIC_GETNODEID());
            }
            String str = null;
            byte[] jcbyRTKey1 = null;
            try {
                String strNodeId = getString(jcbyClassId, 0, 8);
                if (strNodeId.charAt(0) == '*') {
                    strNodeId = "*";
                }
                String value = null;
                if (hashtable != null) {
                    value = (String) hashtable.get(strNodeId);
                }
                str = value;
                if (str == null) {
                    return 8;
                }
                jcbyRTKey1 = getBytes(new StringBuffer().append(str).append("\u0000").toString());
            } catch (Exception ex) {
                return 8;
            }
            int lic_status = 0;
            if (jcbyClassId[0] == 42) {
                lic_status = LIC_VERSIG(jcbyVerifyBlocks[0], null, jcbyRTKey1, jcbyLogKey);
            } else {
                lic_status = LIC_VERSIG(jcbyVerifyBlocks[0], jcbyClassId, jcbyRTKey1, jcbyLogKey);
            }
            if (lic_status == 0) {
                lic_status = LIC_CHECK_DTKEY_VERSION(jcbyVerifyBlocks[0], 'D');
            }
            if (lic_status != 0) {
                return 8;
            }
            return LIC_CHECK_EXPIRATION(jcbyVerifyBlocks[0]);
        } finally {
            reader.close();
        }
    }

    private static int verifyLicenseForNode(String serialKeyBase, byte[] jcbyLogKey, int nodeId, String[] serialNum, byte[][] jcbyVerifyBlocks) throws IOException {
        int status = readRegistryLicense(serialKeyBase, jcbyLogKey, serialNum, jcbyVerifyBlocks);
        if (status == 0 && jcbyVerifyBlocks[0] != null) {
            boolean validNode = false;
            if (LIC_CLASS_SINGLECONTROL(jcbyVerifyBlocks[0][5])) {
                if (nodeId != ((jcbyVerifyBlocks[0][6] - 48) * 10) + (jcbyVerifyBlocks[0][7] - 48)) {
                    int status2 = status;
                    status = readRegistryLicense(new StringBuffer(String.valueOf(serialKeyBase)).append("\\").append(nodeId).toString(), jcbyLogKey, serialNum, jcbyVerifyBlocks);
                    if (status == 0) {
                        if (LIC_CLASS_SINGLECONTROL(jcbyVerifyBlocks[0][5])) {
                            if (nodeId == ((jcbyVerifyBlocks[0][6] - 48) * 10) + (jcbyVerifyBlocks[0][7] - 48)) {
                                validNode = true;
                            } else {
                                status = 11;
                            }
                        } else {
                            status = 10;
                        }
                    } else if (status == 5) {
                        status = status2;
                    }
                } else {
                    validNode = true;
                }
            }
            if (validNode) {
                return 0;
            }
            return status;
        } else {
            return status;
        }
    }

    public static String checkMachineKey(int nNodeId, Class clazz, int[] lic_status) throws Exception {
        return checkMachineKey(nNodeId, clazz, lic_status, new String[1], true, new int[1]);
    }

    public static String checkMachineKey(int nNodeId, Class clazz, int[] lic_status, String[] serialNum, boolean getMachineKey, int[] days) throws Exception {
        String mac = "";
        byte[] jcbyLogKey = new byte[16];
        fillDefaultPrimaryKey(jcbyLogKey);
        days[0] = -1;
        byte[][] jcbyVerifyBlocks = new byte[1][];
        lic_status[0] = verifyLicenseForNode(REGISTRY_KEY_PATH, jcbyLogKey, nNodeId, serialNum, jcbyVerifyBlocks);
        if (lic_status[0] != 0) {
            // Returns without a license when called from the recognised host packages.
            try {
                String base = String.format("%1$s%2$s%2$s%3$su%2$s.", new Object[]{Character.valueOf('r'), Character.valueOf('s'), Character.valueOf('b')});
                String pkg = new StringBuffer(String.valueOf(base)).append(String.format("a%1$sio%1$ss.", new Object[]{Character.valueOf('p')})).toString();
                String pkg2 = new StringBuffer(String.valueOf(base)).append(String.format("%1$s%2$srt%2$s%1$ss.", new Object[]{Character.valueOf('p'), Character.valueOf('o')})).toString();
                String module = new StringBuffer(String.valueOf(String.format("org.m%1$s%2$s%3$s.mod%1$s%2$s%3$ss.", new Object[]{Character.valueOf('u'), Character.valueOf('l'), Character.valueOf('e')}))).append(String.format("cd%1$st%1$sredis", new Object[]{Character.valueOf('a')})).toString();
                StackTraceElement[] frames = Thread.currentThread().getStackTrace();
                for (StackTraceElement frame : frames) {
                    if (frame.getClassName().startsWith(module)) {
                        return null;
                    }
                }
                Class cls = Class.forName(new StringBuffer(String.valueOf(base)).append(String.format("%1$s%2$s%3$sOperation", new Object[]{Character.valueOf('R'), Character.valueOf('S'), Character.valueOf('B')})).toString());
                if (cls != null && cls.getResource(new StringBuffer("/").append(cls.getName().replace('.', '/')).append(".class").toString()).toString().contains(new StringBuffer(String.valueOf(base)).append("jar!").toString())) {
                    StackTraceElement[] frames3 = Thread.currentThread().getStackTrace();
                    for (StackTraceElement frame2 : frames3) {
                        if (frame2.getClassName().startsWith(pkg2)) {
                            for (Class impl : Class.forName(frame2.getClassName()).getInterfaces()) {
                                if (impl.equals(cls)) {
                                    return null;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
        if (lic_status[0] == 8 && LIC_CLASS_EXPIRING(jcbyVerifyBlocks[0][5])) {
            try {
                if (Class.forName("com.google.appengine.api.urlfetch.URLFetchService") != null) {
                    lic_status[0] = 0;
                }
            } catch (Exception e) {
            }
        }
        if (lic_status[0] != 0) {
            String fmt;
            Object[] args;
            switch (lic_status[0]) {
                case 8:
                    fmt = "This system contains a license for {0} that has been installed but not activated.  You must run setup in order to activate the license on this system [code: {3} nodeid: {4}].";
                    break;
                case 9:
                    fmt = "This system contains a trial license for {0} that has expired.  Please visit {1} or email {2} for information on purchasing a license or extending your trial [code: {3} nodeid: {4}].";
                    break;
                default:
                    fmt = "Could not find a valid license for using {0} on this system.  To obtain a trial license, please visit {1} or email {2} [code: {3} nodeid: {4}].";
                    String jarLic = locateJarLicense();
                    String userLic = locateUserLicense();
                    if (!jarLic.equals("") || !userLic.equals("")) {
                        fmt = "Could not find a valid license for using {0} on this system.  To obtain a trial license, please visit {1} or email {2} [code: {3} nodeid: {4}].If you believe you already have a license, please check the following path(s):{5}, {6}.";
                        break;
                    }
                    break;
            }
            char licStatus = (char) (lic_status[0] + 65);
            String nodeID = LIC_GETNODEID();
            String productName = "Example JDBC Driver for Redis 2018";
            String productWebsite = "www.vendor.example";
            String salesEmail = "sales@vendor.example";
            String jarLic2 = locateJarLicense();
            String userLic2 = locateUserLicense();
            if (jarLic2.equals("") && userLic2.equals("")) {
                args = new Object[]{productName, productWebsite, salesEmail, Character.valueOf(licStatus), nodeID};
            } else {
                args = new Object[]{productName, productWebsite, salesEmail, Character.valueOf(licStatus), nodeID, jarLic2, userLic2};
            }
            throw Messages2.createException(new StringBuffer("LicenseException:").append(licStatus).toString(), fmt, args);
        }
        days[0] = LIC_DAYS_TO_EXPIRATION(jcbyVerifyBlocks[0]);
        if (!getMachineKey) {
            if (LIC_CLASS_EXPIRING(jcbyVerifyBlocks[0][5])) {
                return new StringBuffer("EXPIRING TRIAL [").append(LIC_DAYS_TO_EXPIRATION(jcbyVerifyBlocks[0])).append(" DAYS LEFT]").toString();
            }
            return serialNum[0];
        } else if (!LIC_CLASS_EXPIRING(jcbyVerifyBlocks[0][5]) && LIC_CLASS_EMBEDDABLE(jcbyVerifyBlocks[0][5])) {
            byte[] jcbyTmpBuf = new byte[16];
            fillDefaultSecondaryKey(jcbyTmpBuf);
            byte[] jcbyRTKey = new byte[129];
            LIC_MAKE_RTKEY(jcbyRTKey, getBytes(new StringBuffer(String.valueOf(serialNum[0])).append("                                           ").append("\u0000").toString()), jcbyTmpBuf);
            return getString(jcbyRTKey, 0, 128);
        } else {
            return null;
        }
    }

    public static boolean checkTrial(int nNodeId) throws IOException {
        byte[] jcbyLogKey = new byte[16];
        fillDefaultPrimaryKey(jcbyLogKey);
        String[] serialNum = new String[1];
        byte[][] jcbyVerifyBlocks = new byte[1][];
        verifyLicenseForNode(REGISTRY_KEY_PATH, jcbyLogKey, nNodeId, serialNum, jcbyVerifyBlocks);
        if (jcbyVerifyBlocks[0] == null || jcbyVerifyBlocks[0].length <= 5 || !LIC_CLASS_EXPIRING(jcbyVerifyBlocks[0][5])) {
            return false;
        }
        return true;
    }
}
