/*
 * A SHA-2 digest over a 64-bit state with a 224-bit output: the constructor sets hashBits and
 * calls reset, which loads this class's own initial state.
 */
package LanneTro;

/**
 * SHA-2 digest with a 224-bit output over the 64-bit state.
 */
public class Digest224 extends Sha512Base
{
  public Digest224()
  {
    super();
    hashBits = 224;
    try
    {
      // The constructor runs reset so the initial state is loaded at creation; any exception from
      // it is dropped.
      reset();
    }
    catch( Exception ex )
    {
      ; // Ignore.
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Clone builds a fresh digest and copyTo moves the running state into it.
    Digest224 hashFunc = new Digest224();
    copyTo( hashFunc );
    return hashFunc;
  }

  @Override
  public void reset() throws ProcessingException
  {
    // The base reset runs first so that the eight state words written below are not overwritten.
    super.reset();
    // Initial hash value.
    state[0] = 0x8c3d37c819544da2L;
    state[1] = 0x73e1996689dcd4d6L;
    state[2] = 0x1dfab7ae32ff9c82L;
    state[3] = 0x679dd514582f9fcfL;
    state[4] = 0x0f6d2b697bd44da8L;
    state[5] = 0x77e36f7304c48942L;
    state[6] = 0x3f9d85a86a1d36c8L;
    state[7] = 0x1112e6ad91d692a1L;
  }
}
