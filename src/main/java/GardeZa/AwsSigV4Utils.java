/*
 * Builds the parts of an AWS Signature Version 4 Authorization header. buildAuthorization
 * assembles the credential scope and the sorted list of signed headers. It hashes the canonical
 * request built by buildCanonicalRequest, wraps that hash in a string to sign, and signs it with a
 * key derived from the secret through a chain of HMACs in calculateSignature. The canonical
 * request and the signed-header list both come from a copy of the caller's headers with host
 * added, so the names listed and the names hashed agree. Separate helpers map friendly region
 * names to region codes and add the x-amz headers a request needs.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

public class AwsSigV4Utils {
  /**
   * DATE_FORMAT gives the day used in the credential scope and the signing key; DATETIME_FORMAT
   * gives the timestamp used in x-amz-date and the string to sign.
   */
  public static final String DATE_FORMAT = "yyyyMMdd";
  public static final String DATETIME_FORMAT = "yyyyMMdd'T'HHmmssZ";
  public static final String ALGORITHM = "AWS4-HMAC-SHA256";

  /**
   * SERVICE_NAME and SERVICE_VERSION are keys looked up in connection settings, not header names;
   * the remaining constants are header names.
   */
  public static final String SERVICE_NAME = "servicename";
  public static final String SERVICE_VERSION = "serviceversion";
  public static final String HOST = "host";
  public static final String X_AMZ_DATE = "x-amz-date";
  public static final String X_AMZ_TARGET = "x-amz-target";
  public static final String X_AMZ_CONTENT_SHA256 = "x-amz-content-sha256";
  public static final String X_AMZ_SECURITY_TOKEN = "x-amz-security-token";
  private static final String NEWLINE = "\n";
  /**
   * Friendly names accepted by the one-argument overloads; each lookup against them ignores case.
   */
  public static String[] REGIONS = new String[] { "ohio", "northernvirginia", "northerncalifornia", "oregon", "central", "mumbai", "seoul", "singapore", "sydney", "tokyo", "osaka-local", "beijing", "ningxia", "frankfurt", "ireland", "london", "paris", "saopaulo", "govcloud" };

  private AwsSigV4Utils() {
  }

  public static String toAwsRegion(String region) throws ApiException2 {
    return toAwsRegion(region, REGIONS);
  }

  /**
   * checkRegion runs first, so an unknown name throws before any mapping; "Oregon" becomes
   * "us-west-2". A name that passes a custom list but has no branch here returns "".
   */
  public static String toAwsRegion(String region, String[] regions) throws ApiException2 {
    String value = "";

    checkRegion(region, regions);
    String lcregion = region.toLowerCase();
    if(lcregion.equals("northernvirginia")) {
      value = "us-east-1";
    }
    else if(lcregion.equals("ohio")) {
      value = "us-east-2";
    }
    else if(lcregion.equals("northerncalifornia")) {
      value = "us-west-1";
    }
    else if(lcregion.equals("oregon")) {
      value = "us-west-2";
    }
    else if(lcregion.equals("govcloud")) {
      value = "us-gov-west-1";
    }
    else if(lcregion.equals("central")) {
      value = "ca-central-1";
    }
    else if(lcregion.equals("mumbai")) {
      value = "ap-south-1";
    }
    else if(lcregion.equals("seoul")) {
      value = "ap-northeast-2";
    }
    else if(lcregion.equals("osaka-local")) {
      value = "ap-northeast-3";
    }
    else if(lcregion.equals("singapore")) {
      value = "ap-southeast-1";
    }
    else if(lcregion.equals("sydney")) {
      value = "ap-southeast-2";
    }
    else if(lcregion.equals("tokyo")) {
      value = "ap-northeast-1";
    }
    else if(lcregion.equals("beijing")) {
      value = "cn-north-1";
    }
    else if(lcregion.equals("ningxia")) {
      value = "cn-northwest-1";
    }
    else if(lcregion.equals("frankfurt")) {
      value = "eu-central-1";
    }
    else if(lcregion.equals("ireland")) {
      value = "eu-west-1";
    }
    else if(lcregion.equals("london")) {
      value = "eu-west-2";
    }
    else if(lcregion.equals("paris")) {
      value = "eu-west-3";
    }
    else if(lcregion.equals("saopaulo")) {
      value = "sa-east-1";
    }

    return value;
  }

  public static void checkRegion(String region) throws ApiException2 {
    checkRegion(region, REGIONS);
  }

  /**
   * Walks every entry, both building the comma-separated list for the error message and testing
   * for a case-insensitive match; on no match it throws through ExceptionFactory with code "400".
   */
  public static void checkRegion(String region, String[] regions) throws ApiException2 {
    int x = 0;
    boolean foundRegion = false;
    String lcregion = region.toLowerCase();
    StringBuilder svalues = new StringBuilder();

    while(x < regions.length) {
      if(svalues.length() > 0) {
        svalues.append(",");
      }
      svalues.append(regions[x]);
      if(lcregion.equals(regions[x].toLowerCase())) {
        foundRegion = true;
      }
      x++;
    }

    if(!foundRegion) {
      throw ExceptionFactory.create("400", ExceptionFactory.format("Unknown region [{0}], please select one of the following: [{1}].", new Object[] {region, svalues.toString()}), new Object[] {});
    }
  }

  /**
   * The result has the form "AWS4-HMAC-SHA256
   * Credential=KEY/<yyyyMMdd>/<region>/<service>/aws4_request,SignedHeaders=a;b,Signature=<hex>".
   * The date object must be the one whose timestamp went into the x-amz-date header.
   */
  public static String buildAuthorization(String serviceName, String accessKey, String secretKey, CalendarDate date, String region, String verb, String url, String payload, Hashtable headers) throws ApiException2 {
    StringBuilder result = new StringBuilder();
    result.append(ALGORITHM);
    result.append(" Credential=");
    result.append(accessKey).append("/");
    result.append(buildCredentialScope(serviceName, date, region)).append(",");
    // The SignedHeaders list is built from the same header copy that buildCanonicalRequest makes,
    // so it names exactly the lines that are hashed.
    Hashtable shdrs = copyHeadersWithHost(headers, url, payload.length(), sha256Hex(payload));
    result.append("SignedHeaders=").append(buildSignedHeaders(shdrs));
    String creq = buildCanonicalRequest(verb, url, payload, headers);
    String csign = buildStringToSign(serviceName, date, region, creq);
    String sign = calculateSignature(serviceName, secretKey, date, region, csign);
    result.append(",Signature=").append(sign);
    return result.toString();
  }

  /**
   * Returns the hex hash of the canonical request rather than its text, ready for
   * buildStringToSign. The text is the method, path, query, header lines, a blank line, the
   * signed-header list and the payload hash, each on its own line.
   */
  public static String buildCanonicalRequest(String method, String uri, String payload, Hashtable headers) throws ApiException2 {
    StringBuilder canrequest = new StringBuilder();
    canrequest.append(method.toUpperCase()).append(NEWLINE);
    HttpConnection client = new HttpConnection(null, null);
    client.setUrl(uri);
    String path = client.getPath();
    String query = "";

    // The query is split off only when something follows the '?'; it is then rebuilt in sorted,
    // re-encoded form.
    int x = path.indexOf('?');
    if(x != -1 && x+1 < path.length()) {
      query = canonicalQuery(path.substring(x + 1));
      path = path.substring(0, x);
    }

    // One leading slash is removed and one is added back, so "a/b" and "/a/b" both give "/a/b".
    if(path.indexOf('/') == 0) {
      path = path.substring(1);
    }
    canrequest.append("/").append(path).append(NEWLINE);
    canrequest.append("").append(query).append(NEWLINE);
    StringBuilder canstring = new StringBuilder();
    String sha256Content = sha256Hex(payload);
    Hashtable chdrs = copyHeadersWithHost(headers, uri, payload.length(), sha256Content);
    String[] shdrs = Utils.sortedKeys(chdrs);
    // Keys are visited in sorted order; each is encoded with slashes escaped, then lower-cased,
    // and its value is trimmed, giving lines such as "host:example.com".
    for(int i = 0; i < shdrs.length; i++) {
      String name = uriEncode(shdrs[i], true);
      String value = ((String)chdrs.get(name)).trim();
      canstring.append(name.toLowerCase()).append(":").append(value).append(NEWLINE);
    }
    // canstring already ends in a newline, so this extra one leaves the blank line between the
    // header block and the signed-header list.
    canrequest.append(canstring).append(NEWLINE);
    String shdrstring = buildSignedHeaders(chdrs);
    canrequest.append(shdrstring).append(NEWLINE);
    canrequest.append(sha256Content);
    return sha256Hex(canrequest.toString());
  }

  /**
   * The signing key starts as "AWS4" plus the secret, and each HMAC result keys the next step. The
   * final bytes go through the same CodecUtil encoding, mode 8, that sha256Hex uses.
   */
  public static String calculateSignature(String serviceName, String secretKey, CalendarDate date, String region, String signString) throws ApiException2 {
    // HMAC chain over date, region, service, "aws4_request" and finally the string to sign
    return Utils.bytesToString(CodecUtil.encode(Utils.toBytes(
        HashUtil.hmac(HashUtil.hmac(HashUtil.hmac(HashUtil.hmac(HashUtil.hmac("AWS4" + secretKey, date.format(DATE_FORMAT), "SHA-256"),
            region, "SHA-256"), serviceName, "SHA-256"), "aws4_request", "SHA-256"), signString, "SHA-256"), "ISO-8859-1"), 8));
  }

  /**
   * Gives "<yyyyMMdd>/<region>/<service>/aws4_request", used both in the Credential field and in
   * the string to sign.
   */
  public static String buildCredentialScope(String serviceName, CalendarDate date, String region) {
    StringBuilder result = new StringBuilder();
    result.append(date.format(DATE_FORMAT)).append("/");
    result.append(region).append("/");
    result.append(serviceName).append("/");
    result.append("aws4_request");
    return result.toString();
  }

  /**
   * Four lines with no trailing newline: the algorithm, the full timestamp, the credential scope
   * and the canonical-request hash.
   */
  public static String buildStringToSign(String serviceName, CalendarDate date, String region, String canHex) {
    StringBuilder result = new StringBuilder();
    result.append(ALGORITHM).append(NEWLINE);
    result.append(date.format(DATETIME_FORMAT)).append(NEWLINE);
    result.append(buildCredentialScope(serviceName, date, region)).append(NEWLINE);
    result.append(canHex);
    return result.toString();
  }

  /**
   * Header names in sorted-key order, lower-cased and joined with ';', for example
   * "host;x-amz-date".
   */
  public static String buildSignedHeaders(Hashtable headers) {
    StringBuilder result = new StringBuilder();
    String[] names = Utils.sortedKeys(headers);
    for(int i = 0; i < names.length; i++) {
      if(result.length() > 0) {
        result.append(";");
      }
      result.append(names[i].toLowerCase());
    }
    return result.toString();
  }

  /**
   * Letters, digits and "_-~." are kept as they are; '/' becomes "%2F" only when encSlash is true,
   * and any other character goes through Utils.percentEncode.
   */
  public static String uriEncode(String uri, boolean encSlash) {
    StringBuilder result = new StringBuilder();
    for(int i = 0; i < uri.length(); i++) {
      char ch = uri.charAt(i);
      if((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-' || ch == '~' || ch == '.') {
        result.append(ch);
      }
      else if(ch == '/') {
        result.append(encSlash ? "%2F" : ch + "");
      }
      else {
        result.append(Utils.percentEncode(ch, 1, false));
      }
    }
    return result.toString();
  }

  /**
   * Digests the payload's bytes and returns them in the CodecUtil mode 8 form; any exception gives
   * "" instead of throwing.
   */
  public static String sha256Hex(String payload) {
    try {
      byte[] data = CodecUtil.encode(HashUtil.digest(Utils.stringToBytes(payload)), 8);
      return Utils.asString(data);
    }
    catch(Exception x) {
    }
    return "";
  }

  /**
   * Drops the first five characters and keeps text up to the next '/': "xxxxxsvc/a/b" gives "svc".
   */
  public static String extractServiceName(String servicename) {
    String serv = servicename.substring(5);
    if(serv.contains("/")) {
      serv = serv.substring(0, serv.indexOf("/"));
    }
    return serv;
  }

  /**
   * Skips the five-character prefix, the service name and one separator, then makes sure the rest
   * ends in '/': "xxxxxsvc/a/b" with "Get" gives "a/b/Get".
   */
  public static String appendPathName(String servicename, String methodName) {
    String servpath = servicename.substring(extractServiceName(servicename).length() + 6);
    if(!servpath.endsWith("/")) {
      servpath += "/";
    }
    return servpath + methodName;
  }

  /**
   * x-amz-date is always set to the current time. The security-token and target headers are added
   * only when their settings are non-empty. The version header, named "x-amz-<service>-version",
   * is added only when both the service name and the version are set.
   */
  public static void addRequiredHeaders(Hashtable headers, ConnectionSettings4 connInfo) throws ApiException2 {
    CalendarDate date = CalendarDate.today();
    headers.put(X_AMZ_DATE, date.format(DATETIME_FORMAT));
    if(!Utils.isEmpty(connInfo.getSetting("SecurityToken"))) {
      headers.put(X_AMZ_SECURITY_TOKEN, connInfo.getSetting("SecurityToken"));
    }
    if(!Utils.isEmpty(connInfo.getSetting(X_AMZ_TARGET))) {
      headers.put(X_AMZ_TARGET, connInfo.getSetting(X_AMZ_TARGET));
    }
    if(!Utils.isEmpty(connInfo.getSetting(SERVICE_NAME)) && !Utils.isEmpty(connInfo.getSetting(SERVICE_VERSION))) {
      headers.put("x-amz-" + connInfo.getSetting(SERVICE_NAME) + "-version", connInfo.getSetting(SERVICE_VERSION));
    }
  }

  /**
   * Keeps only pairs with '=' after at least one character, URL-decodes and then re-encodes each
   * value, and sorts the pairs by insertion: "b=2&a=1" becomes "a=1&b=2".
   */
  private static String canonicalQuery(String query) throws ApiException2 {
    StringBuilder result = new StringBuilder();
    String[] qvars = Utils.split(query, true, '&');
    Vector qsort = new Vector();
    int i = 0;
    while(i < qvars.length) {
      if(qvars[i].indexOf('=') > 0) {
        String name = qvars[i].substring(0, qvars[i].indexOf('='));
        String value = Utils.urlEncode(Utils.urlDecode(qvars[i].substring(qvars[i].indexOf('=') + 1)), true);
        int j = 0;
        while(j < qsort.size()) {
          // The new name is compared with the whole stored "name=value" entry and goes before the
          // first entry it is not greater than; setting j to -1 stops the append below, and an
          // empty list always appends.
          if(name.compareToIgnoreCase((String)qsort.elementAt(j)) < 1) {
            qsort.add(j, name + "=" + value);
            j = -1;
            break;
          }
          j++;
        }
        if(j == qsort.size()) {
          qsort.add(name + "=" + value);
        }
      }
      i++;
    }
    i = 0;
    while(i < qsort.size()) {
      result.append(i > 0 ? "&" : "").append((String)qsort.get(i));
      i++;
    }
    return result.toString();
  }

  /**
   * Works on a clone, so the caller's table never gets host added. The payload-hash header is
   * replaced with the computed hash only when the caller already supplied it.
   */
  private static Hashtable copyHeadersWithHost(Hashtable headers, String url, int length, String hash) {
    Hashtable chdrs = (Hashtable)headers.clone();
    chdrs.put(HOST, Utils.hostOf(url));
    if(headers.containsKey(X_AMZ_CONTENT_SHA256)) {
      chdrs.put(X_AMZ_CONTENT_SHA256, hash);
    }
    return chdrs;
  }

}
