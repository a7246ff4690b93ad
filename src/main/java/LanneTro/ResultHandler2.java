/*
 * Declares callbacks that receive a result as attributes, text, binary data with its name, type
 * and encodings, or a list of items.
 */
package LanneTro;

public interface ResultHandler2
{

    public abstract void onAttribute(String key, String namespace, String value, String values[], boolean flag);

    public abstract void onText(String text);

    public abstract void onBinary(byte data[], String name, String type, String encoding, String charset, String extra, boolean flags[]);

    public abstract void onList(String items[]);
}
