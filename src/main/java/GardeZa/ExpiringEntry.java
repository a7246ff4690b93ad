package GardeZa;

class ExpiringEntry {
   public long timestampMillis;
   public Object value;

   public boolean isOlderThan(int lifetimeSecs) {
      // True only when strictly more than lifetimeSecs has passed; the seconds-to-millis product
      // is computed in long.
      return System.currentTimeMillis() - this.timestampMillis > lifetimeSecs * 1000L;
   }
}
