/*
 * Tracks wall-clock time since construction and reports expiry once strictly more than a timeout
 * in seconds has passed. The timeout is either the stored one or one passed in, and -1 turns
 * expiry off.
 */
package GardeZa;

class ExpiryTimer {
   private int timeoutSeconds;
   private long startMillis = System.currentTimeMillis();

   public ExpiryTimer(int timeoutSeconds) {
      this.timeoutSeconds = timeoutSeconds;
   }

   public boolean isExpired() {
      if(this.timeoutSeconds == -1) {
         return false;
      } else {
         boolean expired = System.currentTimeMillis() - this.startMillis > this.timeoutSeconds * 1000L;
         return expired;
      }
   }

   public boolean isExpired(int seconds) {
      if(seconds == -1) {
         return false;
      } else {
         boolean expired = System.currentTimeMillis() - this.startMillis > seconds * 1000L;
         return expired;
      }
   }
}
