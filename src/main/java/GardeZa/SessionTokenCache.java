/*
 * Caches session tokens keyed by their hash in hex form, capped at maxSize entries; every read and
 * write holds the one lock. get puts null in place of a token it finds invalid and returns null. A
 * put that pushes the count past the cap triggers a sweep that puts null under the oldest token
 * and under every invalid one.
 */
package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

public class SessionTokenCache
{
  private Hashtable tokens = new Hashtable();
  private Object lock = new Object();
  private int maxSize = 200;
  
  public void put(SessionToken token)
  {
    synchronized (this.lock)
    {
      NetUtils.mapPut(this.tokens, token.getHashHex(), token);
      if (NetUtils.mapSize(this.tokens) > this.maxSize) {
        evictOldest();
      }
    }
  }
  
  public SessionToken get(byte[] hash)
  {
    synchronized (this.lock)
    {
      // The lookup key is built from the raw hash with SessionToken.toEncodedString and must equal
      // the getHashHex form that put stores under.
      String hashHex = SessionToken.toEncodedString(hash);
      SessionToken token = (SessionToken)NetUtils.mapGet(this.tokens, hashHex);
      if ((token != null) && (!token.isValid()))
      {
        NetUtils.mapPut(this.tokens, hashHex, null);
        token = null;
      }
      return token;
    }
  }
  
  private void evictOldest()
  {
    SessionToken oldest = null;
    KeyEnumeration keys = NetUtils.keyIterator(this.tokens);
    Vector<String> expired = new Vector();
    while (keys.hasNext())
    {
      String key = (String)keys.next();
      SessionToken token = (SessionToken)NetUtils.mapGet(this.tokens, key);
      if (!token.isValid()) {
        expired.add(key);
      }
      // The entry kept here is the one isOlderThan selects against the running candidate, starting
      // from null.
      if (token.isOlderThan(oldest)) {
        oldest = token;
      }
    }
    if (oldest != null) {
      NetUtils.mapPut(this.tokens, oldest.getHashHex(), null);
    }
    for (int i = 0; i < expired.size(); i++) {
      NetUtils.mapPut(this.tokens, (String)expired.get(i), null);
    }
  }
}
