/*
 * Listener interface with twelve write methods, all abstract and with no defaults, so every
 * implementation must provide each of them. Because it extends EventListener, implementations can
 * be held anywhere an event listener is expected.
 */
package GardeZa;

public abstract interface ResultWriter extends java.util.EventListener
{
    abstract void writeNamed(String name, int index, String value);
    abstract void writeEntry(int index, String value);
    abstract void writePair(String name, String value);
    abstract void writeLabeled(int index, String label, String value);
    abstract void writeIndexed(String name, int index, String value);
    abstract void writeMarker(int marker);
    abstract void writeFlagList(String name, boolean[] flags);
    abstract void writeCode(int code);
    abstract void writeFieldText(int field, String text);
    abstract void writeGroupText(int group, String text);
    abstract void writeBinaryBlock(int index, long offset, int length, byte[] data);
    abstract void writeFlaggedRow(String name, String type, String owner, String label, String value, boolean flag);
}
