/*
 * Holds a key's name, type and value as three public strings, with no behaviour of its own.
 */
package LanneTro;

public class CipherParams2 {

    public String keyName;
    public String keyType;
    public String keyValue;

}
