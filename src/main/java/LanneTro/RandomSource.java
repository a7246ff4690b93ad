/*
 * Wraps a RandomSource3 engine behind int-coded algorithm choices and seed and pool settings,
 * turning each PgpException the engine throws into an unchecked WrappedRuntimeException. The
 * instance passes itself twice to the engine's constructor, and report forwards error codes and
 * messages to an optional ErrorListener5. The constructor applies default settings before any
 * caller can change them, and dispose closes the engine.
 */
package LanneTro;

public class RandomSource implements SeedSource {
  /**
   * Codes 0 to 4 match the strings getAlgorithmName returns and the names setAlgorithmByName
   * accepts.
   */
  public static final int ALGORITHM_ISAAC = 0;
  public static final int ALGORITHM_MSCRYPTO_API = 1;
  public static final int ALGORITHM_PLATFORM = 2; 
  public static final int ALGORITHM_SECURE_PLATFORM = 3;
  public static final int ALGORITHM_RC4RANDOM = 4;
  private RandomSource3 engine = null;
  private ErrorListener5 listener = null;

  public RandomSource() {
    this((ErrorListener5)null);
  }

  public RandomSource(ErrorListener5 errorListener) {
    listener = errorListener;

    try {
      engine = new RandomSource3(this, this);      

      // initializing stays true while the defaults below are applied and is set back to false
      // after the block, whether or not a PgpException was thrown and ignored.
      engine.initializing = true;
      engine.setForceAlgorithm(false);

      // Defaults: algorithm 0 (ISAAC), max value 100, min value 0, a rand-bytes length of 16 and
      // an empty seed.
      engine.setMode(0);      
      engine.setMaxValue(100);
      engine.setMinValue(0);

      engine.setRandBytesLength(16);      
      engine.setSeed(new byte[0]);    
          
    }
    catch (PgpException ex) {}
    
    engine.initializing = false;
  }

  public void setListener(ErrorListener5 errorListener) {
    listener = errorListener;
  }

  public int getAlgorithm() {
    return engine.getMode();
  }

  /**
   * Any mode outside 0 to 4 is reported as an invalid enum value inside a WrappedRuntimeException.
   */
  public String getAlgorithmName() {
    try {
      int val = getAlgorithm(); 
      switch (val) {
        case 0: return "ISAAC";
        
        
        case 1: return "MSCRYPTO_API";
        
        
        case 2: return "PLATFORM";
        
        
        case 3: return "SECURE_PLATFORM";
        
        
        case 4: return "RC4RANDOM";
        
      }
      throw new PgpException("The Enum value '" + val + "' is invalid.");
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setAlgorithm(int algorithm) {
    try {
      engine.setMode(algorithm);
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  /**
   * Matching ignores case, so "isaac" selects 0; null or an unknown name throws a wrapped
   * PgpException.
   */
  public void setAlgorithmByName(String algorithm) {
    try {
      if (algorithm == null)
        throw new PgpException("The Enum string value can't be null.");
      if (algorithm.equalsIgnoreCase("ISAAC"))
        setAlgorithm(0);
      else if (algorithm.equalsIgnoreCase("MSCRYPTO_API"))
        setAlgorithm(1);
      else if (algorithm.equalsIgnoreCase("PLATFORM"))
        setAlgorithm(2);
      else if (algorithm.equalsIgnoreCase("SECURE_PLATFORM"))
        setAlgorithm(3);
      else if (algorithm.equalsIgnoreCase("RC4RANDOM"))
        setAlgorithm(4);
      else 
        throw new PgpException("The Enum string value '" + algorithm + "' is invalid.");
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  /**
   * The seed length is read from the engine's max value, and the pool size below from its min
   * value, so the constructor's defaults give 100 and 0.
   */
  public int getSeedLength() {
    return engine.getMaxValue();
  }

  public void setSeedLength(int seedLength) {
    try {
      engine.setMaxValue(seedLength);
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  public int getPoolSize() {
    return engine.getMinValue();
  }

  public void setPoolSize(int poolSize) {
    try {
      engine.setMinValue(poolSize);
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  public byte[] getRandomBytes() {
    return engine.getRandBytes();
  }

  /**
   * The counter limit maps to the engine's rand-bytes length, which is 16 by default.
   */
  public int getCounterLimit() {
    return engine.getRandBytesLength();
  }

  public void setCounterLimit(int counterLimit) {
    try {
      engine.setRandBytesLength(counterLimit);
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  public int getRandomInt() {
    return engine.getLastInt();
  }

  public byte[] getSeed() {
    return engine.getSeedBuffer();
  }

  /**
   * The array is cloned, so later edits by the caller don't reach the engine; null is passed
   * through as null.
   */
  public void setSeed(byte[] seed) {
    try {
      engine.setSeed(seed != null ? seed.clone() : null);
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setSeedRange(byte[] seedArray, int startIndex, int count) {
    try {
      engine.setSeed(ByteUtils.copyRange(seedArray, startIndex, count));
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  /**
   * The text is turned into bytes with the engine's own encoding before seeding.
   */
  public void setSeedText(String seedText) {
    try {
      engine.setSeed(ByteUtils.encode(seedText, engine.getEncoding()));
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  public String nextText(String format) {
    try {
      return engine.getProperty(format);
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void reseed() {
    try {
      engine.generateRandBytes();
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void advance() {
    try {
      engine.generateInt();
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void resetState() {
    try {
      engine.reinitialize();
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  /**
   * Does nothing when engine is null.
   */
  public void dispose() {
    try {
      if (engine != null) 
        engine.close();
    }
    catch (PgpException ex) {
      throw new WrappedRuntimeException(ex);
    }
  }

  /**
   * Reports are dropped when no listener is set.
   */
  public void report(int errorCode, String message) {
    if (listener != null) 
        listener.onError(errorCode, message);
  }
}
