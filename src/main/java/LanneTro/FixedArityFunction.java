package LanneTro;

/**
 * Base configured with the fixed value 5 and a key size of 128.
 */
public class FixedArityFunction extends CipherStream2
{

  public FixedArityFunction(Object i, Object mod)
  {
   // The third argument and the key size are fixed for every instance.
   super(i, mod, 5);
    setKeySize(128);

  }
}
