/*
 * Declares two callbacks, one for a tagged string and one for a tagged long.
 */
package GardeZa;

public interface ValueSink2 {

   void emitTaggedString(int value, String tag);
   void emitTaggedLong(long tag, int level);

} // ValueSink2
