/*
 * Implements FileStore with no-op methods: open and create return null and release does nothing.
 * Only isSameName does work.
 */
package GardeZa;

class DefaultFilter implements FileStore
{
  public ScalarFunction open (String path) throws Exception
  {
	  return null;
  }
  public ScalarFunction create (String path) throws Exception
  {
	  return null;
  }
  public void release (ScalarFunction fh)  throws Exception
  {
  }
  
  public boolean isSameName (String first, String second) {
      // a name found in the reserved list never matches
      for (int i=0; i<Session.JSON_FUNCTIONS.length; i++) {
          if (StringUtil.isEqual(second, Session.JSON_FUNCTIONS[i]))
              return false;
      }
      
      // The first argument is never read, so any second name not on the list matches.
      return true;
  }
}
