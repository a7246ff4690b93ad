/*
 * Gives a Sha512Base a 224-bit output size and its own eight starting state words, set each time
 * initialize() runs.
 */
package LanneTro;

/**
 * Sets up eight 64-bit initial state words for a 224-bit output size.
 */
public class Cipher224
    extends Sha512Base {
  public Cipher224() {
    hashBits = 224;
    try {
      initialize();
    }
    catch (Exception ex) {
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // A new instance already runs initialize(), and copyTo then receives it.
    Cipher224 copy = new Cipher224();
    copyTo(copy);
    return copy;
  }

  @Override
  public void initialize() throws ProcessingException {
    // The base initialize() runs first, and the eight words below then replace whatever it left in
    // state[0..7].
    super.initialize();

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
