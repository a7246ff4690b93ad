/*
 * Runs interactive license activation from the command line. install first locates the license
 * file beside the driver's jar or class directory. It prompts for a name, an email address and a
 * product key, builds a query URL from them, and checks a non-trial key locally. It then downloads
 * the license text, writes it to the configured writer or the license file, and treats a response
 * without "REGEDIT4" as an error. Finally it asks LicenseChecker to verify the machine key and
 * deletes the file if that check fails. setResponseReader must be called before install.
 */
package cdata.jdbc.redis;

import LanneTro.LicenseChecker;
import LanneTro.Messages2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class redis2018LicenseInstaller extends LicenseChecker {
  /**
   * install reads every prompt answer and the final keypress from this reader.
   */
  private BufferedReader responseReader = null;
  
  /**
   * Optional destination for the downloaded license; while it is null, install writes to the
   * license file instead.
   */
  private Writer licenseWriter = null;
  
  public void setResponseReader(Reader reader) {
    this.responseReader = new BufferedReader(reader);
  }
  
  public void setLicenseWriter(Writer writer) {
    this.licenseWriter = writer;
  }
  
  /**
   * Locates the loaded class file and derives the license path from it. A jar resource's path such
   * as "file:/opt/lib/cdata.jdbc.redis.jar!/cdata/jdbc/redis/redis2018LicenseInstaller.class" has
   * "file:" stripped and is cut at "!", then the jar name is swapped, giving
   * "/opt/lib/cdata.jdbc.redis.lic". For a class directory, the class's own path is replaced,
   * giving "cdata.jdbc.redis.lic" at the directory root.
   */
  public String getLicenseFile() {
    Class resourceClass = redis2018LicenseInstaller.class;
    String resourcePath = "/" + resourceClass.getName().replace('.', '/') + ".class";
    String url = resourceClass.getResource(resourcePath).getFile();
    String filepath = null;
    int prefixLength = 0;
    if (url.startsWith("file:"))
      prefixLength = 5; 
    int k = url.indexOf("!");
    if (k > -1) {
      filepath = url.substring(prefixLength, k);
      filepath = filepath.replaceAll("cdata.jdbc.redis.jar", "cdata.jdbc.redis.lic");
    } else {
      filepath = url.substring(prefixLength);
      filepath = filepath.replaceAll(resourcePath, "/cdata.jdbc.redis.lic");
    } 
    // Decoding turns escapes such as %20 back into characters, so the result works as a File path.
    return URLDecoder.decode(filepath);
  }
  
  public void install() {
    BufferedReader reader = null;
    File licenseFile = null;
    try {
      // Any failure while locating the class resource prints a not-found message and ends install;
      // the outer finally block still waits for a keypress.
      try {
        licenseFile = new File(getLicenseFile());
      } catch (Exception e) {
        System.out.println(Messages2.format("Could not find {0}.jdbc.{1}.jar.", new Object[] { "Brightwater", "redis" }));
        return;
      } 
      String lictype = "EIRDV";
      String signature = "SURBV";
      String url = "http://lic.brightwater.example/lic/?prod=" + lictype;
      try {
        String nodeid = LicenseChecker.LIC_GETNODEID();
        // Each value is added as an &key=value pair through trimChars, starting with the node id.
        url = url + trimChars("nodeid", nodeid);
        System.out.println("Please enter your name and email address:");
        String name = promptInput("Name");
        String email = promptInput("Email Address");
        System.out.println();
        System.out.println("Please enter your Product Key:");
        System.out.println("  (you may use \"TRIAL\" as the product key to activate a trial license)");
        String sno = promptInput("Product Key");
        url = url + trimChars("name", name);
        url = url + trimChars("email", email);
        // TRIAL in any letter case skips local validation and requests a trial; any other key is
        // checked here before it is sent.
        if (sno.equalsIgnoreCase("TRIAL")) {
          url = url + trimChars("a", "itrial");
        } else {
          url = url + trimChars("sno", sno);
          byte[] verisig = ("" + "\0").getBytes();
          byte[] sigbytes = "Dh5eia545xz3aiqk\0".getBytes();
          applyKeyMask(sigbytes, (byte)lictype.charAt(2), (byte)lictype.charAt(4));
          byte[] snobytes = (sno + "\0").getBytes();
          transformBytes(snobytes, 0);
          String snostr = new String(snobytes);
          byte[] trialsnobytes = (signature + "\0").getBytes();
          transformBytes(trialsnobytes, 0);
          String trialsnostr = (new String(trialsnobytes)).trim();
          // verisig starts as a single zero byte, so only the first-byte test against 88 decides
          // this branch. For a 26-byte array that ends in one zero byte, bytes 19 to 24 move into
          // verisig, and bytes 1 to 18 fill a new 19-byte snobytes whose last slot is zero. snostr
          // was taken before this trimming, so it loses only its first character.
          if (verisig[0] == 0 && snobytes[0] == 88) {
            if (snobytes.length < 25)
              throw Messages2.createException("LicenseException", "You must enter a valid Product Key in order to continue.", new Object[0]); 
            verisig = new byte[7];
            int numZeroCharacters = 0;
            for (int idx = snobytes.length - 1; idx >= 0 && snobytes[idx] == 0; idx--)
              numZeroCharacters++; 
            int snoSum = snobytes.length;
            System.arraycopy(snobytes, snoSum - numZeroCharacters - 6, verisig, 0, 6);
            byte[] trimmed = new byte[snoSum - numZeroCharacters - 6];
            trimmed[trimmed.length - 1] = 0;
            System.arraycopy(snobytes, 1, trimmed, 0, snoSum - numZeroCharacters - 6 - 1);
            snobytes = trimmed;
            if (snostr.length() >= 1)
              snostr = snostr.substring(1); 
          } 
          boolean success = false;
          // A key whose transformed text contains the transformed signature string is accepted
          // without calling LIC_VERSIG.
          if (snostr.indexOf(trialsnostr) > -1)
            success = true; 
          if (!success) {
            // A non-zero result is reported as a letter, computed as 65 plus the code, so 1 gives
            // 'B', together with the node id.
            int err = LIC_VERSIG(snobytes, new byte[0], verisig, sigbytes);
            if (err != 0)
              throw Messages2.createException("LicenseException", "Invalid product key [code: {0} nodeid: {1}].", new Object[] { Character.valueOf((char)(65 + err)), nodeid }); 
          } 
          // Validated keys send a=xset and trial requests send a=itrial, so exactly one of the two
          // is added.
          url = url + trimChars("a", "xset");
        } 
      } catch (Exception e) {
        System.out.println(Messages2.format("Error validating user input: {0}", new Object[] { e.getMessage() }));
        System.out.println(Messages2.format("Contact {0} for further help.", new Object[] { "support@brightwater.example" }));
        return;
      } 
      // licfile starts as the full query URL, so it can be printed for manual activation if the
      // download fails.
      String licfile = url;
      reader = null;
      PrintWriter writer = null;
      try {
        System.out.println();
        System.out.println("Downloading license data...");
        // setup=true goes only on the URL that is fetched, not on the link shown for manual
        // activation.
        URL locator = new URL(licfile + trimChars("setup", "true"));
        reader = new BufferedReader(new InputStreamReader(locator.openStream()));
        if (this.licenseWriter != null) {
          writer = new PrintWriter(this.licenseWriter);
        } else {
          writer = new PrintWriter(new FileWriter(licenseFile));
        } 
        StringBuffer buffer = new StringBuffer();
        String line;
        // Each line is written out as received, while buffer keeps a copy in which every line is
        // preceded by CRLF, for the marker check below.
        while ((line = reader.readLine()) != null) {
          writer.println(line);
          buffer.append("\r\n");
          buffer.append(line);
        } 
        System.out.println("Verifying license data...");
        int firstFeature = buffer.indexOf("REGEDIT4");
        // An empty response passes this check. For a non-empty response without the marker,
        // leading whitespace is skipped, the first line is taken, and the text after its line
        // breaks becomes the exception message. For example, "\r\nLINE1\r\nBad key" gives k=2,
        // j=7, licfile "LINE1" and the message "Bad key".
        if (buffer.length() > 0 && firstFeature == -1) {
          int k = 0;
          char ch = buffer.charAt(k);
          while (ch == '\r' || ch == '\n' || ch == '\t' || ch == ' ')
            ch = buffer.charAt(++k); 
          int j = k;
          while (ch != '\r' && ch != '\n')
            ch = buffer.charAt(++j); 
          // the first line of the response replaces the link shown for manual activation
          licfile = buffer.substring(k, j);
          while (ch == '\r' || ch == '\n')
            ch = buffer.charAt(++j); 
          String errMsg2 = buffer.substring(j);
          throw new Exception(errMsg2);
        } 
      } catch (Exception e) {
        // Connection, write and marker failures all end here; licfile is the query URL unless the
        // server's first line replaced it.
        System.out.println(Messages2.format("Error downloading license: {0}", new Object[] { e.getMessage() }));
        System.out.println(Messages2.format("\r\nPlease try to activate manually by going to:"));
        System.out.println(licfile);
        System.out.println(Messages2.format("Contact {0} for further help.", new Object[] { "support@brightwater.example" }));
        return;
      } finally {
        if (reader != null)
          try {
            reader.close();
          } catch (IOException ignored) {} 
        // The writer is flushed before closing, so every buffered line reaches the file or the
        // supplied writer even when the download failed partway.
        if (writer != null) {
          writer.flush();
          writer.close();
        } 
      } 
      int[] result = new int[1];
      try {
        // On failure, result[0] becomes the printed letter, so 0 gives 'A' and 2 gives 'C'. The
        // license file just written is then deleted if it exists.
        LicenseChecker.checkMachineKey(0, null, result, new String[1], false, new int[1]);
        System.out.println(Messages2.format("License installation succeeded."));
      } catch (Exception e) {
        char ch = (char)(65 + result[0]);
        System.out.println(Messages2.format("License verification failed [code: {0}]. Please try again.", Character.valueOf(ch)));
        System.out.println(Messages2.format("Contact {0} for further help.", new Object[] { "support@brightwater.example" }));
        if (licenseFile.exists())
          licenseFile.delete(); 
        return;
      } 
      return;
    } finally {
      // Every exit from install, including each early return, passes through here and waits for
      // one character from responseReader.
      try {
        System.out.println();
        System.out.println("Press any key to exit...");
        this.responseReader.read();
      } catch (IOException ignored) {}
    } 
  }
  
  private String promptInput(String msg) throws IOException {
    System.out.print(msg + ": ");
    // Returns null at end of input, which later makes trimChars fail and is reported as a
    // validation error.
    return this.responseReader.readLine();
  }
  
  /**
   * Builds one query fragment from "&", the key, "=" and the UTF-8 URL-encoded value; for example,
   * ("name", "A B") gives "&name=A+B".
   */
  private String trimChars(String key, String value) throws IOException {
    String encodedString = "UTF-8";
    return "&" + key + "=" + URLEncoder.encode(value, encodedString);
  }
}
