/*
 * Adapts an arbitrary class, named at construction, to the CryptoProvider interface by reflection.
 * The constructor loads and instantiates that class once and keeps the object. Each list and
 * factory method then looks up a public method of the same name on it and invokes it, list methods
 * with no arguments and factory methods with the algorithm name as one String. Lookup and call
 * failures come back as QueryException, which the two TLS methods catch so they can fall back to
 * their general hash counterparts.
 */
package LanneTro;

import java.util.List;

class ReflectiveCryptoProvider2 extends CryptoProvider {

  private String name = "";
  private Object target = null;

  private static String capitalize(String name) {

    char ch = name.charAt(0);
    if (!Character.isUpperCase(ch)) {
      ch = Character.toUpperCase(ch);
      name = ch + name.substring(1);
    }
    return name;
  }

  /**
   * Parameter types are the runtime classes of the arguments, and getMethod needs an exact
   * signature, so the target must declare each method with exactly those parameter types, such as
   * String for the factories. Any failure, including an exception thrown inside the invoked
   * method, is rethrown with this same message.
   */
  private static Object invokeMethod(Object target, String name, Object[] parameters)
      throws QueryException {

    try {
      Class[] parameterTypes = new Class[0];
      if (parameters != null) {
        parameterTypes = new Class[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
          parameterTypes[i] = parameters[i].getClass();
        }
      }
      return target.getClass().getMethod(name, parameterTypes).invoke(target, parameters);
    } 
    catch (Exception e) {
      throw new QueryException("Could not call method \"" + name + "\": method does not exist.");
    }
  }

  /**
   * Adds the requested type and algorithm to the error text, and keeps the cause's message through
   * ServiceException.messageOf.
   */
  private static Object invokeFactory(Object target, String name, String algorithm, String type)
      throws QueryException {

    try {
      return invokeMethod(target, name, new Object[] { algorithm });
    } 
    catch (Exception e) {
      throw new QueryException(
              "Could not create instance of " + type + " \"" + algorithm + "\": " + ServiceException.messageOf(e));
    }
  }

  public ReflectiveCryptoProvider2(String name) throws Exception {

    Class c = Class.forName(name);
    target = instantiate(c);
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List getAsymmetricAlgorithms() throws QueryException {
    return (List) invokeMethod(target, "getAsymmetricAlgorithms", null);
  }

  @Override
  public List getHashAlgorithms() throws QueryException {
    return (List) invokeMethod(target, "getHashAlgorithms", null);
  }

  /**
   * The reflective name is spelled getTLSHashAlgorithms, unlike this method's own name. If the
   * target lacks that method or the call fails, the plain hash list is returned instead.
   */
  @Override
  public List getTlsHashAlgorithms() throws QueryException {
    try {
      return (List) invokeMethod(target, "getTLSHashAlgorithms", null);
    } 
    catch (QueryException exc) {
      return getHashAlgorithms();
    }
  }

  @Override
  public List getKeyedHashAlgorithms() throws QueryException {

    return (List) invokeMethod(target, "getKeyedHashAlgorithms", null);
  }

  @Override
  public List getRandomNumberGenerators() throws QueryException {

    return (List) invokeMethod(target, "getRandomNumberGenerators", null);
  }

  @Override
  public List getSymmetricAlgorithms() throws QueryException {

    return (List) invokeMethod(target, "getSymmetricAlgorithms", null);
  }

  @Override
  public BodyCodec getAsymmetricAlgorithm(String algorithm) throws QueryException {

    return (BodyCodec) invokeFactory(target, "getAsymmetricAlgorithm", algorithm, "symmetric algorithm");
  }

  @Override
  public Digest3 getHashAlgorithm(String algorithm) throws QueryException {

    return (Digest3) invokeFactory(target, "getHashAlgorithm", algorithm, "hash algorithm");
  }

  @Override
  public Digest3 getTlsHashAlgorithm(String algorithm) throws QueryException {
    try {
      return (Digest3) invokeFactory(target, "getTLSHashAlgorithm", algorithm, "tls hash algorithm");
    } 
    catch (QueryException exc) {
      return getHashAlgorithm(algorithm);
    }
  }

  @Override
  public DnEntry getKeyedHashAlgorithm(String algorithm) throws QueryException {

    return (DnEntry) invokeFactory(target, "getKeyedHashAlgorithm", algorithm, "keyed hash algorithm");
  }

  @Override
  public RandomGenerator getRandomNumberGenerator(String algorithm) throws QueryException {

    return (RandomGenerator) invokeFactory(target, "getRandomNumberGenerator", algorithm, "random number generator");
  }

  @Override
  public SymmetricCipher getSymmetricAlgorithm(String algorithm) throws QueryException {

    return (SymmetricCipher) invokeFactory(target, "getSymmetricAlgorithm", algorithm, "symmetric algorithm");
  }
}
