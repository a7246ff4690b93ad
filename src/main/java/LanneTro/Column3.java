package LanneTro;

/**
 * The description of a result column as the TDS server writes it in COLMETADATA: name, TDS type,
 * length, precision and scale, and the nullable, read-only, identity and key flags.
 */
public class Column3 {
    public String name;
    public byte type;
    public int length;
    public int precision;
    public int scale;
    public boolean nullable = true;
    public boolean readOnly;
    public boolean identity;
    public boolean key;
}
