/*
 * Static helpers that fill caller-supplied string arrays: GetPROD writes a product code and build
 * number, and CheckLicense writes a status, a day count and license info text. The status is "2"
 * when the count read from the checker is zero or below, and "1" otherwise.
 */
package cdata.jdbc.csv;

import GardeZa.LicenseChecker2;

public class DataSync {    
	public static void GetPROD(java.lang.String[] outs) {
		outs[0] = "RVPDV";
		outs[1] = "6705";
	}
	public static void CheckLicense(java.lang.String[] outs)
			throws Exception {
	  long numDays = 0l;
	  int[] isOEM = new int[1];
	  // set the default return codes
	  outs[0] = "1";
	  outs[1] = "0";
	  outs[2] = "";
	  outs[2] = LicenseChecker2.getLicenseInfo(17, (new CSVDriver()).getClass(), new int[1], isOEM);
	  numDays = isOEM[0];
	  outs[0] = (numDays <= 0 ? "2" : "1");
	  outs[1] = numDays + "";
	}
}
