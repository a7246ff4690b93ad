/*
 * Declares callbacks for reporting errors, warnings, information and source locations, and for
 * writing output: text, binary data, named sections, empty and keyed elements, lists, references,
 * and signed or signature content, plus flushing to a prefix.
 */
package LanneTro;

public interface XmlSink {

    void reportError(int code, String message);

    void reportLocation(String file, int line, String column);

    void reportWarning(int code, String message);

    void reportInfo(int code, String message);

    void writeText(String text);

    void writeBinary(String data, byte[] chars);

    void startSection(String name);

    void endSection(String name);

    void signAndWrite(String name, String prefix, byte[] value, boolean[] flags);

    void writeEmpty(String name);

    void signWithKey(String name, String alias, byte[] value, boolean[] flags);

    void writeKeyed(String name, String keyName, byte[] value);

    void writeList(String[] list);

    void writeReference(String uri, String type, String encoding, String[] certificates, boolean flag);

    void writeSignature(byte[] data, String first, String second, String third, String fourth, String fifth, boolean[] flags);

    void flushTo(String prefix);
}
