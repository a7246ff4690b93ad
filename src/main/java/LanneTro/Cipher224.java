package LanneTro;

/**
 * Sets up eight 64-bit initial state words for a 224-bit output size.
 */
public class Cipher224
    extends CipherBase2 {
  public Cipher224() {
    outputBits = 224;
    try {
      initState();
    }
    catch (Exception ex) {
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Cipher224 copy = new Cipher224();
    copyTo(copy);
    return copy;
  }

  @Override
  public void initState() throws CryptoException3 {
    super.initState();

    state[0] = -8341449602262348382L;
    state[1] = 8350123849800275158L;
    state[2] = 2160240930085379202L;
    state[3] = 7466358040605728719L;
    state[4] = 1111592415079452072L;
    state[5] = 8638871050018654530L;
    state[6] = 4583966954114332360L;
    state[7] = 1230299281376055969L;
  }
}
