/*
 * Holds a JWT signing algorithm as an integer id and converts between that id and its alg name.
 * Ids 0-2 are HMAC, 3-5 and 9-11 RSA, 6-8 ECDSA and 12 none. An unrecognised name gives -1. The
 * is* predicates classify the current id. buildHeaders writes the name into the header list as the
 * alg entry.
 */
package GardeZa;

import java.util.Vector;

/**
 * Header holding the "alg" value.
 */
class JwtAlgorithm extends HeaderBase {
  private int algorithmId;

  /**
   * Constructor for <code>JwtAlgorithm</code>.
   */
  public JwtAlgorithm() {
    reset();
  }

  /**
   * @return the ALG value
   */
  public int getAlgorithmId() {
    return (algorithmId);
  }

  /**
   * @param algorithmId the ALG value to set
   */
  public void setAlgorithmId(int algorithmId) {
    this.algorithmId = algorithmId;
  }

  public String getAlgorithmName() {
    return (nameFromId(algorithmId));
  }

  public void setAlgorithmName(String name) {
    algorithmId = idFromName(name);
  }

  @Override
  public void reset() {
    super.reset();

    // After a reset the id is 0, so a fresh instance reports HS256 and isHmac returns true until
    // another algorithm is set.
    algorithmId = 0;
  }

  public boolean isHmac() {
    return ((algorithmId == 0) || (algorithmId == 1) || (algorithmId == 2));
  }

  public boolean isRsa() {
    return ((algorithmId == 3) || (algorithmId == 4) || (algorithmId == 5) || (algorithmId == 9) || (algorithmId == 10) || (algorithmId == 11));
  }

  public boolean isEcdsa() {
    return ((algorithmId == 6) || (algorithmId == 7) || (algorithmId == 8));
  }

  public boolean isNone() {
    return (algorithmId == 12);
  }

  public boolean isInvalid() {
    // In this class the id becomes -1 only through setAlgorithmName with an unknown name or
    // through setAlgorithmId(-1).
    return (algorithmId == -1);
  }

  /**
   * Adds the "alg" entry to the headers.
   */
  @Override
  protected void buildHeaders(Vector headers) {
    // The name comes from nameFromId, so an invalid id is passed to addHeaderEntry as an empty
    // value.
    addHeaderEntry(headers, "alg", this.getAlgorithmName(), 2);
  }

  /**
   * Clones this algorithm.
   * @return a clone.
   * @throws CloneNotSupportedException if it cannot be cloned.
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * Each name is compared in turn and the first match returns its id. Any other text, for example
   * HS128, falls through to -1.
   */
  private static int idFromName(String algorithm) {
    ByteBuffer2 name = new ByteBuffer2();
    name.setText(algorithm);

    if (name.textEquals("HS256")) {
      return (0);
    }

    if (name.textEquals("HS384")) {
      return (1);
    }

    if (name.textEquals("HS512")) {
      return (2);
    }

    if (name.textEquals("RS256")) {
      return (3);
    }

    if (name.textEquals("RS384")) {
      return (4);
    }

    if (name.textEquals("RS512")) {
      return (5);
    }

    if (name.textEquals("ES256")) {
      return (6);
    }

    if (name.textEquals("ES384")) {
      return (7);
    }

    if (name.textEquals("ES512")) {
      return (8);
    }

    if (name.textEquals("PS256")) {
      return (9);
    }

    if (name.textEquals("PS384")) {
      return (10);
    }

    if (name.textEquals("PS512")) {
      return (11);
    }

    if (name.textEquals("none")) {
      return (12);
    }

    return (-1);
  }

  /**
   * This is the inverse of idFromName for ids 0-12, so a name set through setAlgorithmName reads
   * back unchanged.
   */
  private static String nameFromId(int algorithm) {
    switch (algorithm) {
      case 0:
        return ("HS256");
      case 1:
        return ("HS384");
      case 2:
        return ("HS512");
      case 3:
        return ("RS256");
      case 4:
        return ("RS384");
      case 5:
        return ("RS512");
      case 6:
        return ("ES256");
      case 7:
        return ("ES384");
      case 8:
        return ("ES512");
      case 9:
        return ("PS256");
      case 10:
        return ("PS384");
      case 11:
        return ("PS512");
      case 12:
        return ("none");
      default:
        // Ids outside 0-12, including -1, give the empty string.
        return ("");
    }
  }
}
