package GardeZa;

class ExpiringEntry {
   public long timestampMillis;
   public Object value;

   public boolean isOlderThan(int lifetimeSecs) {
      // True only when strictly more than lifetimeSecs has passed; the seconds-to-millis product
      // is computed in int.
      return System.currentTimeMillis() - this.timestampMillis > (long)(lifetimeSecs * 1000);
   }
}
