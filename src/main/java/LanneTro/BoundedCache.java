/*
 * Caches session keys by their encoded key text, capped at maxSize entries. put stores or replaces
 * an entry and, once the count passes the cap, calls evict. get looks an entry up from raw key
 * bytes and drops it if it is no longer valid. Every read and change of entries runs under lock,
 * so evict always runs inside a locked put.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

public class BoundedCache {
   private Hashtable entries = new Hashtable();
   private Object lock = new Object();
   private int maxSize = 200;

   public void put(SessionKey entry) {
      synchronized(this.lock) {
         ArrayUtil.setValue(this.entries, entry.getKeyHex(), entry);
         // Replacing an existing key leaves the count unchanged, so with the default cap of 200
         // only the 201st distinct key triggers evict.
         if (ArrayUtil.count(this.entries) > this.maxSize) {
            this.evict();
         }

      }
   }

   public SessionKey get(byte[] keyBytes) {
      synchronized(this.lock) {
         String key = SessionKey.toEncodedString(keyBytes);
         SessionKey entry = (SessionKey)ArrayUtil.getValue(this.entries, key);
         if (entry != null && !entry.isValid()) {
            ArrayUtil.setValue(this.entries, key, (Object)null);
            entry = null;
         }

         return entry;
      }
   }

   // drops every invalid entry and the one entry picked as eviction candidate
   private void evict() {
      SessionKey candidate = null;
      AsyncResult keys = ArrayUtil.keys(this.entries);
      Vector expired = new Vector();

      while(keys.hasNext()) {
         String key = (String)keys.next();
         SessionKey entry = (SessionKey)ArrayUtil.getValue(this.entries, key);
         if (!entry.isValid()) {
            expired.add(key);
         }

         // The first call passes a null candidate, so isOlderThan must accept null.
         if (entry.isOlderThan(candidate)) {
            candidate = entry;
         }
      }

      if (candidate != null) {
         ArrayUtil.setValue(this.entries, candidate.getKeyHex(), (Object)null);
      }

      for(int index = 0; index < expired.size(); ++index) {
         ArrayUtil.setValue(this.entries, (String)expired.get(index), (Object)null);
      }

   }
}
