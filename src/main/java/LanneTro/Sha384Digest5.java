package LanneTro;

///Implementation for SHA-384
public class Sha384Digest5 extends Sha512Base {
  /*---- Constructors ----*/
  ///Creates a new SHA-384 implementation
  public Sha384Digest5() {
    super();

    hashBits = 384;

    // Errors from initState are ignored here, leaving the state as the base class set it.
    try {
      initialize();
    } catch (Exception x) {}
  }

  /*---- Public Functions ----*/
  @Override
  public Object clone() throws CloneNotSupportedException {
    Sha384Digest5 result = new Sha384Digest5();

    copyTo(result);

    return result;
  }

  ///Initializes the SHA state
  @Override
  public void initialize() throws ProcessingException {
    super.initialize();

    // Standard SHA-384 initial hash values; they must not change, or every digest differs.
    state[0] = 0xcbbb9d5dc1059ed8L;
    state[1] = 0x629a292a367cd507L;
    state[2] = 0x9159015a3070dd17L;
    state[3] = 0x152fecd8f70e5939L;
    state[4] = 0x67332667ffc00b31L;
    state[5] = 0x8eb44a8768581511L;
    state[6] = 0xdb0c2e0d64f98fa7L;
    state[7] = 0x47b5481dbefa4fa4L;
  }
}
