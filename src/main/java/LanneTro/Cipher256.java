/*
 * Gives a Sha512Base a 256-bit output size and its own eight starting state words, set each time
 * initialize() runs.
 */
package LanneTro;

/**
 * Sets up eight 64-bit initial state words for a 256-bit output size.
 */
public class Cipher256
    extends Sha512Base {
  public Cipher256() {
    hashBits = 256;
    try {
      initialize();
    }
    catch (Exception ex) {
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // The constructor has already run initialize() on the copy before copyTo is given it.
    Cipher256 copy = new Cipher256();
    copyTo(copy);
    return copy;
  }

  @Override
  public void initialize() throws ProcessingException {
    // Base setup comes first, so these eight assignments are what state[0..7] holds once
    // initialize() returns.
    super.initialize();

    state[0] = 2463787394917988140L;
    state[1] = -6965556091613846334L;
    state[2] = 2563595384472711505L;
    state[3] = -7622211418569250115L;
    state[4] = -7626776825740460061L;
    state[5] = -4729309413028513390L;
    state[6] = 3098927326965381290L;
    state[7] = 1060366662362279074L;
  }
}
