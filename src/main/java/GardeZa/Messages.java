/*
 * Maps message identifiers to display text. resolve returns the identifier itself unless the name
 * equals MessageFormatter.JAPANESE and the table holds a translation. format and createException
 * both pass the shared instance to MessageFormatter.
 */
package GardeZa;

import java.util.Hashtable;

public class Messages implements NameResolver {
  
  public static Messages instance = new Messages();  
  
  private Hashtable<String, String> translations = null;
  
  protected Messages() {   
    // Initialize the translations table
    translations = new Hashtable<String, String>();
    // Keys are the exact English message text, so a lookup succeeds only on a
    // character-for-character match.
    translations.put("The url must begin with http:// or https://", "URL\u306f http:// \u307e\u305f\u306f https:// \u304b\u3089\u59cb\u307e\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\u3002"); //$NON-NLS-1$ //$NON-NLS-2$ 
  }
  
  
  @Override
  public String resolve(String name, String identifier) {    
    String msg = identifier;
    
    // A null name throws NullPointerException here.
    if (name.equals(MessageFormatter.JAPANESE))
    {
      // look for the message in the internal table
      String translation = translations.get(identifier);
      if (translation != null)
        msg = translation;
    }

    
    return msg;
  }

  public static String format(String identifier, Object... params) {
	  return MessageFormatter.format(instance, identifier, params);
  }
  
  public static ApiException2 createException(String namespace, String identifier, Object... params) {
	  return MessageFormatter.createException(instance, namespace , identifier, params );
  }

}
