/*
 * Fills a caller-supplied array of at least three strings with license status from LicenseManager:
 * slot 0 becomes "2" when no days remain and "1" otherwise, slot 1 holds the remaining day count
 * as text, and slot 2 holds the returned license text.
 */
package cdata.jdbc.redis;

import LanneTro.LicenseManager;

public class DataSync {
    public static String GetPROD() {
        return  "EIPDV";
    }
    public static void CheckLicense(String[] UpdateLicenseInfo) throws Exception {
        int[] daysLeft = {0};
        UpdateLicenseInfo[0] = "1";
        UpdateLicenseInfo[1] = "0";
        UpdateLicenseInfo[2] = "";
        UpdateLicenseInfo[2] = LicenseManager.getLicenseInfo(15, (new RedisDriver()).getClass(), new int[1], daysLeft);
        if (daysLeft[0] <= 0L) {
            UpdateLicenseInfo[0] = "2";
        }
        else {
            UpdateLicenseInfo[0] = "1";
        }
        UpdateLicenseInfo[1] = daysLeft[0] + "";
    }
}
