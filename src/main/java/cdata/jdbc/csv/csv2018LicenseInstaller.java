/*
 * Interactive license activation. install finds the license file next to the jar or class and
 * prompts for name, email and product key, then validates a non-trial key locally. It downloads
 * license data from the activation URL into that file, or into licenseWriter if one is set, and
 * verifies the result with checkMachineKey. setResponseReader must be called before install,
 * because both the prompts and the final keypress read from it. Each failure prints a message with
 * a support contact and returns, and a failed verification deletes the license file if it exists.
 */
package cdata.jdbc.csv;

import GardeZa.ErrorFactory2;
import GardeZa.LicenseChecker;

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

public class csv2018LicenseInstaller extends LicenseChecker {

  private BufferedReader responseReader = null;
  private Writer licenseWriter = null;

  public void setResponseReader(Reader in){
    responseReader = new BufferedReader(in);
  }

  public void setLicenseWriter(Writer out){
    licenseWriter = out;
  }

  /**
   * Derives the path from the class's own resource URL. Inside a jar, getFile gives something like
   * "file:/opt/lib/cdata.jdbc.csv.jar!/cdata/...class". The text before "!", minus "file:",
   * becomes "/opt/lib/cdata.jdbc.csv.jar" and then "/opt/lib/cdata.jdbc.csv.lic". Outside a jar,
   * the class path suffix is replaced, giving "cdata.jdbc.csv.lic" in the classes root.
   */
  public String getLicenseFile() {
    Class cls = csv2018LicenseInstaller.class;
    String classFile = "/" + cls.getName().replace('.', '/') + ".class";
    // ensure that the filename is properly formatted (trim off the 'file:')
    String filename = cls.getResource(classFile).getFile();
    int startAt = 0;
    if(filename.startsWith("file:")){
      startAt = "file:".length();
    }
    int i = filename.indexOf("!");
    if (i > -1) {
      filename = filename.substring(startAt, i);
      filename = filename.replaceAll("cdata.jdbc.csv.jar", "cdata.jdbc.csv.lic");
    }else{
      filename = filename.substring(startAt).replaceAll(classFile, "/cdata.jdbc.csv.lic");
    }
    // Decoding turns escapes such as "%20" back into characters, so directories containing spaces
    // resolve to real paths.
    return URLDecoder.decode(filename);
  }

 public void install() {
  BufferedReader in = null;
  PrintWriter out = null;
  try{
    // open the output file.
    File f = null;
    // A missing class resource or an unusable path ends install with a message before any prompt
    // is shown.
    try {
      f = new File(getLicenseFile());
    }
    catch(Exception e) {
      System.out.println(ErrorFactory2.format("Could not find {0}.jdbc.{1}.jar.", new Object[]{"Acme", "csv"}));
      return;
    }

    // create the activation url
    String factURL = "";

    // fill in the basic information and retrieve the base url format
    
        factURL = "RVRDV";
        // Every later parameter is appended to this base with trimChars, so the URL grows as
        // "...&nodeid=...&bld=...&name=...".
        factURL = "http://lic.acme.example/lic/?prod=" + factURL;
        
    
    String downloadURL = "SURBV";

    // fill in the finishing touches
    try {
      String nodeid = LicenseChecker.LIC_GETNODEID();
      factURL += trimChars("nodeid", nodeid);
      factURL += trimChars("bld", "6705");

      // read in the name and product key
      System.out.println("Please enter your name and email address:");
      String name = promptInput("Name");
      String email = promptInput("Email Address");
      System.out.println();
      System.out.println("Please enter your Product Key:");
      System.out.println("  (you may use \"TRIAL\" as the product key to activate a trial license)");
      String key = promptInput("Product Key");
      factURL += trimChars("name", name);
      factURL += trimChars("email", email);
      // A key of "TRIAL", in any letter case, skips all local key checks and requests a trial
      // activation instead.
      if(key.equalsIgnoreCase("TRIAL")){
        factURL += trimChars("a", "itrial");
      }else{
        factURL += trimChars("sno", key);

      // build the product key
      byte[] tempProduct = ("" + ((char)0)).getBytes();
      byte[] dynam = "Dplhmftoq7p1alrr\0".getBytes();
      mixBytes(dynam, (byte)"RVRDV".charAt(2), (byte)"RVRDV".charAt(4));

      String testID = key;
      // The key gets a trailing zero byte and is passed through decodeBytes; workingKey is built
      // from the array afterwards and is used for the substring match below.
      byte[] bta = (testID + ((char)0)).getBytes();
      decodeBytes(bta, 0);
      String workingKey = new String(bta);

      String dlKey = downloadURL;
      byte[] dlBytes = (dlKey + ((char)0)).getBytes();
      decodeBytes(dlBytes, 0);
      dlKey = new String(dlBytes).trim();

      // do some manipulation
      if(((byte)tempProduct[0] == 0) &&
           ((byte)bta[0] == 88)){
        if(bta.length < 25) throw ErrorFactory2.createException("LicenseException", "You must enter a valid Product Key in order to continue.", new Object[]{});
        tempProduct = new byte[7];
        int i = 0;
        for(int t = bta.length - 1; t >= 0; t--){
          if((byte)bta[t] == 0){
            i++;
          }else{
            break;
          }
        }
        System.arraycopy(bta, bta.length - i - 6, tempProduct, 0, 6);
        byte[] p = new byte[bta.length - i - 6];
        p[bta.length - i - 6 - 1] = 0;
        System.arraycopy(bta, 1, p, 0, bta.length - i - 6 - 1);
        bta = p;

        // workingKey drops its first character to match bta, which lost its first byte in the copy
        // above.
        if(workingKey.length() >= 1) workingKey = workingKey.substring(1);
      }

      // check for simple match
      boolean matches = false;
      // If workingKey contains the processed download string, the key is accepted without calling
      // LIC_VERSIG.
      int ind = workingKey.indexOf(dlKey);
      if(ind > -1){
        matches = true;
      }

      if (!matches) {
        // verify the license 
        int err = LIC_VERSIG(bta, new byte[0], tempProduct, dynam);
        if (err != 0) {
          throw ErrorFactory2.createException("LicenseException", "Invalid product key [code: {0} nodeid: {1}].", new Object[]{(char)((char)65 + err),nodeid});
        }
      }

      // complete the url
      factURL += trimChars("a", "xset");
        }
    }
    catch(Exception e) {
      // Input and key-validation errors stop install here, before any network request is made.
      System.out.println(ErrorFactory2.format("Error validating user input: {0}", new Object[]{e.getMessage()}));
      System.out.println(ErrorFactory2.format("Contact {0} for further help.", new Object[]{"support@acme.example"}));
      return;
    }

    // okay, ready to download the license
    URL url = null;
    try{
      System.out.println();
      System.out.println("Downloading license data...");
      // "setup=true" goes only into the request, so the factURL printed for manual activation does
      // not include it.
      url = new URL(factURL + trimChars("setup", "true"));
      in = new BufferedReader(new InputStreamReader(url.openStream()));
      if(licenseWriter != null){
        out = new PrintWriter(licenseWriter);
      }else{
        out = new PrintWriter(new FileWriter(f));
      }

      StringBuffer buf = null;

      // copy the response to the license file
      String inputLine = "";
      buf = new StringBuffer();
      // Each response line is written to the license output and also buffered with a leading CRLF,
      // for the content check below.
      while ((inputLine = in.readLine()) != null){
        out.println(inputLine);
        buf.append("\r\n").append(inputLine);
      }
      System.out.println("Verifying license data...");

      // a non-empty response without REGEDIT4 holds a manual activation url and an error message
      boolean data = false;
      // data is true when the response is empty or contains "REGEDIT4"; otherwise the response is
      // treated as a manual URL followed by an error message.
      if(buf.length() > 0 && buf.indexOf("REGEDIT4") == -1) data |= false;
      else data |= true;
      if (!data) {
        // Example: a buffer "\r\nLINE1\r\nLINE2" skips the leading CR and LF, sets factURL to
        // "LINE1" and throws "LINE2" as the message.
        int i = 0;
        char c =  buf.charAt(i);
        for(;(c == '\r') || (c == '\n') || (c == '\t') || (c == ' '); c = buf.charAt(i)){ i++; }

        int ind = i;
        for(;!((c == '\r') || (c == '\n')); c = buf.charAt(ind)){ ind++; }
        factURL = buf.substring(i, ind);
        for(;(c == '\r') || (c == '\n'); c = buf.charAt(ind)){ ind++; }

        throw new Exception(buf.substring(ind));
      }
    }
    catch(Exception e){
      // problem downloading
      String err = "Error downloading license: {0}";
      // factURL here is either the built activation URL or the URL parsed from the response, and
      // it is printed so the user can activate by hand.
      String authKey = "\r\nPlease try to activate manually by going to:";
      String res = "Contact {0} for further help.";
      System.out.println(ErrorFactory2.format(err, new Object[]{e.getMessage()}));
      System.out.println(ErrorFactory2.format(authKey));
      System.out.println(factURL);
      System.out.println(ErrorFactory2.format(res, new Object[]{"support@acme.example"}));
      return;
    }finally{
      // Runs on success and on failure; reader close errors are ignored, and the writer is flushed
      // before it is closed.
      if(in != null) try { in.close(); }catch(IOException ioe){}
      if(out != null) { out.flush(); out.close(); }
    }

    // verify the file
    int[] err = new int[1];
    try{
      // Verification runs only after the download block has finished and closed its streams.
      LicenseChecker.checkMachineKey(0, null, err, new String[1], false, new int[1]);
      // success
      System.out.println(ErrorFactory2.format("License installation succeeded."));
    }catch(Exception e){
      // fail
      char errCode = (char)((char)65+(char)err[0]);
      String msgFmt = "License verification failed [code: {0}]. Please try again.";
      String eMsgFmt = "Contact {0} for further help.";
      System.out.println(ErrorFactory2.format(msgFmt, new Object[]{errCode}));
      System.out.println(ErrorFactory2.format(eMsgFmt, new Object[]{"support@acme.example"}));
      // Removing the file after a failed verification means no unverified license data is left in
      // place.
      if(f.exists()){
        f.delete();
      }
    }
  }finally{
    // This outer finally runs on every return path, including the early ones, and blocks until one
    // character is read from responseReader.
    try{
      System.out.println(); 
      System.out.println("Press any key to exit...");
      responseReader.read();
    }catch(IOException ioe){}
  }
 }

  /**
   * Prints the prompt without a newline and returns the next line, or null at end of input. A null
   * then fails when it is used and is reported as an input error.
   */
  private String promptInput(String prompt) throws IOException {
    System.out.print(prompt + ": ");
    return responseReader.readLine();
  }

  /**
   * Returns one query parameter as "&key=value" with the value URL-encoded in UTF-8; for example,
   * ("name", "a b") gives "&name=a+b".
   */
  private String trimChars(String key, String value) throws IOException {
    return "&" + key + "=" +  URLEncoder.encode(value, "UTF-8");
  }

}
