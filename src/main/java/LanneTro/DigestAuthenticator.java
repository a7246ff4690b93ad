package LanneTro;

/**
 * HTTP Digest authentication (RFC 2617): reads the server's challenge and builds the
 * Authorization header for the credentials and the request.
 */
class DigestAuthenticator
{
  private String realm = "";
  private String qop = "";
  private String nonce = "";
  private String opaque = "";
  private String algorithm = "";
  private String cnonce = "";
  private int nonceCount = 0;

  private String username = "";
  private String password = "";
  private String uri = "";
  private String method = "";
  private byte[] entityBody = new byte[0];

  public void reset()
  {
    realm = "";
    qop = "";
    nonce = "";
    opaque = "";
    // reset sets MD5 as the default algorithm, while the field initialiser leaves it empty.
    algorithm = "MD5";
    cnonce = "";
    nonceCount = 0;
  }

  public void clear()
  {
    reset();

    username = "";
    password = "";
    uri = "";
    method = "";
    entityBody = new byte[0];
  }

  public DigestAuthenticator()
  {
    clear();
  }

  public void setCredentials(String username, String password)
  {
    this.username = username;
    this.password = password;
  }

  public void setRequest(String method, String uri, byte[] entityBody)
  {
    this.method = method;
    this.uri = uri;
    this.entityBody = entityBody;
    if (this.entityBody == null) {
      this.entityBody = new byte[0];
    }
  }

  public void prepare(String method, String uri, byte[] entityBody) { setRequest(method, uri, entityBody); }

  public void parseChallenge(String challenge)
  {
    reset();

    qop = extractParam(challenge, "qop");

    algorithm = extractParam(challenge, "algorithm");
    if (algorithm.length() == 0)
    {
      algorithm = "MD5";
    }
    realm = extractParam(challenge, "realm");
    nonce = extractParam(challenge, "nonce");
    opaque = extractParam(challenge, "opaque");

    if (qop.length() > 0)
    {
      String[] qops = ByteUtils.split(qop, ",", true);
      qop = "";

      for (int i = 0; i < qops.length; i++)
      {
        // Picks the first supported qop from the list and clears qop if none is found, which
        // changes the response to the form used without qop.
        if ((qops[i].equals("auth")) || (qops[i].equals("auth-int")))
        {
          qop = qops[i];
          break;
        }
      }
    }

    if (qop.length() > 0)
    {
      // A cnonce starting with "*" is kept across challenges; the star is removed wherever the
      // value is sent.
      if (!cnonce.startsWith("*"))
      {
        cnonce = (qop + algorithm + realm + nonce + opaque + System.currentTimeMillis());
        cnonce = hash(ByteUtils.FORMAT_MD5, this.cnonce);
        this.nonceCount = 0;
      }
    }
  }

  public void setChallenge(String challenge) { parseChallenge(challenge); }

  public String computeResponse()
  {
    String a1 = "";
    String a2 = "";
    int method = -1;
    String tempCNonce = this.cnonce;

    if (tempCNonce.startsWith("*"))
    {
      tempCNonce = tempCNonce.substring(1);
    }
    if (algorithm.startsWith("MD5"))
    {
      method = ByteUtils.FORMAT_MD5;
      a1 = username + ":" + realm + ":" + password;

      if (algorithm.equals("MD5-sess"))
      {
        a1 = hash(method, a1) + ":" + nonce + ":" + tempCNonce;
      }
    }

    a2 = this.method + ":" + uri;

    if (qop.equalsIgnoreCase("auth-int"))
    {
      a2 = a2 + ":" + hash(method, ByteUtils.toText(entityBody));
    }
    String temp = nonce + ":";

    if (qop.length() > 0)
    {
      // nc is written as 8 hex digits of the count. For example, 1 becomes "00000001". It must
      // match the nc sent in the header.
      temp = temp + hexCount(nonceCount) + ":" + tempCNonce + ":" + qop + ":";
    }

    String dSecret = temp + hash(method, a2);

    String dChallenge = hash(method, a1);

    return hashPair(method, dChallenge, dSecret);
  }

  public String getAuthorizationHeader()
  {
    if ((username.length() == 0) || (nonce.length() == 0))
    {
      return "";
    }
    StringBuffer header = new StringBuffer("Digest username=\"" + username + "\"");
    header.append(", realm=\"" + realm + "\"");

    if (qop.length() > 0)
    {
      header.append(", qop=\"" + qop + "\"");
    }
    header.append(", algorithm=\"" + algorithm + "\"");
    header.append(", uri=\"" + uri + "\"");
    header.append(", nonce=\"" + nonce + "\"");
    // The count is incremented before computeResponse reads it, so the header and the response use
    // the same nc.
    header.append(", nc=" + hexCount(++nonceCount));

    String tempCNonce = cnonce;

    if (tempCNonce.startsWith("*"))
    {
      tempCNonce = tempCNonce.substring(1);
    }
    header.append(", cnonce=\"" + tempCNonce + "\"");
    header.append(", response=\"" + computeResponse() + "\"");

    if (opaque.length() > 0)
    {
      header.append(", opaque=\"" + opaque + "\"");
    }
    return header.toString();
  }

  public String getAuthorization() { return getAuthorizationHeader(); }

  private static String extractParam(String value, String param)
  {
    int start = 0;
    int end = -1;
    int quotes = 0;

    // Plain substring search, so "nonce=" also matches inside "cnonce=" if that comes first.
    int token = value.indexOf(param + "=");
    if (token == -1)
    {
      return "";
    }

    // Throws if the parameter name ends the string, because charAt(start) is past the end.
    start = token + param.length() + 1;

    if (value.charAt(start) == '"')
    {
      quotes++;
      start += quotes;
    }

    for (int i = start; (end == -1) && (i < value.length()); i++)
    {
      switch (value.charAt(i))
      {
        case '"':
          quotes--;
          break;
        // Outside quotes, a comma ends the value. If the character just before it is a closing
        // quote, that quote is excluded.
        case ',':
          if (quotes == 0)
          {
            end = i;
          }
          if (end <= 0) break; if (value.charAt(end - 1) != '"')
            break;
          end--; break;
      }

    }

    if (end == -1)
    {
      end = value.length();
      //Drop the closing quote of a trailing quoted value
      if (end > start && value.charAt(end - 1) == '"')
      {
        end--;
      }
    }
    String result = value.substring(start, end);

    return result;
  }

  // The count as 8 lower case hex digits.
  private static String hexCount(int count)
  {
    String hex = Integer.toHexString(count);
    while (hex.length() < 8)
    {
      hex = "0" + hex;
    }
    return hex;
  }

  private static String hash(int type, String s)
  {
    byte[] digest = ByteUtils.transform(ByteUtils.FORMAT_HEX, ByteUtils.transform(type, ByteUtils.getBytes(s)));
    return ByteUtils.toText(digest);
  }

  private static String hashPair(int type, String s1, String s2)
  {
    String hash = hash(type, s1 + ":" + s2);
    return hash;
  }
}
