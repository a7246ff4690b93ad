package GardeZa;

/**
 * The node id of this machine for the about information, under the name that code uses;
 * LicenseBase works it out.
 */
class LicenseUtil {
    public static String LIC_GETNODEID() { return LicenseBase.LIC_GETNODEID(); }

    public static String LIC_GETNODEID(String hostname) { return LicenseBase.LIC_GETNODEID(hostname); }
}
