/*
 * Opens, creates and releases ScalarFunction handles by location, and compares names by the
 * store's own rules.
 */
package GardeZa;

public interface FileStore {
  ScalarFunction open(String location) throws Exception ;
  
  ScalarFunction create(String location) throws Exception ;
  
  void release(ScalarFunction reader) throws Exception ;


  public abstract boolean isSameName(String name, String other);
}
