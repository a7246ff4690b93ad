/*
 * Wraps a RandomGenerator3 engine, exposing its settings under generator-style names and
 * rethrowing every CodedException2 as a CmsRuntimeException. Several accessors map to engine
 * members with other names. Seed length maps to the engine's max value, reseed interval to its min
 * value, counter to its rand length, and state to generateBytes. onEvent passes level and message
 * on to the listener when one is set.
 */
package GardeZa;

public class RandomGenerator2 implements Identifiable {

  /**
   * Algorithm codes that setAlgorithm accepts and getAlgorithmName names. The constructor starts
   * the engine with ALGORITHM_ISAAC.
   */
  public static final int ALGORITHM_ISAAC = 0;
  public static final int ALGORITHM_MSCRYPTO_API = 1;
  public static final int ALGORITHM_PLATFORM = 2;
  public static final int ALGORITHM_SECURE_PLATFORM = 3;
  public static final int ALGORITHM_RC4RANDOM = 4;

  private RandomGenerator3 engine = null;
  private StatusSink listener = null;

  public RandomGenerator2() {
    this(null);
  }
	
  public RandomGenerator2(StatusSink listener) {
    this.listener = listener;
    // Defaults are applied with enabled set true and then reset to false; a failing setter is
    // ignored, leaving the later defaults unapplied.
    try {
      this.engine = new RandomGenerator3(this, this);
      engine.enabled = true;
    
      engine.setForceSecurityApi(false);
      engine.setMode(ALGORITHM_ISAAC);
      // The defaults come back as seed length 100, reseed interval 0 and counter 16, with an empty
      // seed.
      engine.setMaxValue(100);
      engine.setMinValue(0);
      engine.setRandLength(16);
      engine.setSeed(new byte[0]);
    }
    catch (CodedException2 ex) {}
    engine.enabled = false;
  }

  public void setListener(StatusSink listener) {
    this.listener = listener;
  }

  public int getAlgorithm() {
    return engine.getMode();
  }

  public String getAlgorithmName() {
    try {
      int value = getAlgorithm();
    	
      // Codes outside 0 to 4 throw, and the exception is wrapped as a CmsRuntimeException.
      switch (value) {
        case ALGORITHM_ISAAC:
          return "ISAAC";
        case ALGORITHM_MSCRYPTO_API:
          return "MSCRYPTO_API";
        case ALGORITHM_PLATFORM:
          return "PLATFORM";
        case ALGORITHM_SECURE_PLATFORM:
          return "SECURE_PLATFORM";
        case ALGORITHM_RC4RANDOM:
          return "RC4RANDOM";
        default:
          throw new CodedException2("The Enum value '" + value + "' is invalid.");  	
      }
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public void setAlgorithm(int value) {
    try {
      engine.setMode(value);
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  /**
   * Names are matched ignoring case, so "isaac" selects ALGORITHM_ISAAC. A null or unknown name
   * throws a CmsRuntimeException.
   */
  public void setAlgorithmByName(String name) {
    try {
      if (name == null) {
        throw new CodedException2("The Enum string value can't be null.");
      }
    	
      if (name.equalsIgnoreCase("ISAAC")) {
        setAlgorithm(ALGORITHM_ISAAC);
      }
      else if (name.equalsIgnoreCase("MSCRYPTO_API")) {
        setAlgorithm(ALGORITHM_MSCRYPTO_API);
      }
      else if (name.equalsIgnoreCase("PLATFORM")) {
        setAlgorithm(ALGORITHM_PLATFORM);
      }
      else if (name.equalsIgnoreCase("SECURE_PLATFORM")) {
        setAlgorithm(ALGORITHM_SECURE_PLATFORM);
      }
      else if (name.equalsIgnoreCase("RC4RANDOM")) {
        setAlgorithm(ALGORITHM_RC4RANDOM);
      }
      else {
        throw new CodedException2("The Enum string value '" + name + "' is invalid.");
      }
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public int getSeedLength() {
    return engine.getMaxValue();
  }

  public void setSeedLength(int value) {
    try {
      engine.setMaxValue(value);
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public int getReseedInterval() {
    return engine.getMinValue();
  }

  public void setReseedInterval(int value) {
    try {
      engine.setMinValue(value);
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public byte[] getState() {
    return engine.generateBytes();
  }

  public int getCounter() {
    return engine.getRandLength();
  }

  public void setCounter(int value) {
    try {
      engine.setRandLength(value);
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public int getBufferSize() {
    return engine.getCurrent();
  }

  public byte[] getSeed() {
    return engine.getSeed();
  }

  public void setSeed(byte[] value) {
    try {
      // The caller's array is cloned before it is passed on, so later changes to it do not alter
      // what the engine received; null is passed through as it is.
      engine.setSeed(value != null ? value.clone() : null);
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public void setSeedRange(byte[] arr, int offset, int count) {
    try {
      // ByteUtil2.copyRange takes count bytes starting at offset, and that copy becomes the seed.
      engine.setSeed(ByteUtil2.copyRange(arr, offset, count));
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public void setSeedString(String value) {
    try {
      // The string is turned into bytes with the engine's own encoding.
      engine.setSeed(ByteUtil2.getBytes(value, engine.getEncoding()));
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public String nextStringFrom(String charSet) {
    try {
      return engine.getConfigProperty(charSet);
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public void reseed() {
    try {
      engine.fillBuffer();
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public void nextBytes() {
    try {
      engine.generateInt();
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  public void clearState() {
    try {
      engine.reinit();
    }
    catch (CodedException2 ex){
      throw new CmsRuntimeException(ex);
    }
  }

  public void dispose() {
    try {
      // A null engine is skipped.
      if (engine != null) {
        engine.lock();
      }
    }
    catch (CodedException2 ex) {
      throw new CmsRuntimeException(ex);
    }
  }

  /**
   * Events are dropped while no listener is set; setListener can attach one later.
   */
  public void onEvent(int level, String msg) {
    if (listener != null) {
      listener.onStatus(level, msg);
    }
  }

}
