package LanneTro;

/**
 * Describes one column of a result sent to a MySQL client: the row property it is read from, its
 * table, the label the client sees, its charset, length, MySQL type code, flags and decimals.
 */
public class ChannelHandler {
    private String name;
    private String table;
    private String orgTable;
    private String label;
    private String orgName;
    private int charsetId;
    private int length;
    private int type;
    private int flags;
    private int decimals;
    private boolean extended;

    /**
     * The name is the row property the value is read from; the label is the column name the
     * client sees.
     */
    public ChannelHandler(String name, String table, String orgTable, String label, String orgName,
                          int charsetId, int length, int type, int flags, int decimals) {
        this.name = name;
        this.table = table;
        this.orgTable = orgTable;
        this.label = label;
        this.orgName = orgName;
        this.charsetId = charsetId;
        this.length = length;
        this.type = type;
        this.flags = flags;
        this.decimals = decimals;
    }

    /**
     * Table first and column second; the column name is also the label and the original name.
     */
    public ChannelHandler(String table, String name, int charsetId, int length, int type, int flags, int decimals) {
        this(name, table, table, name, name, charsetId, length, type, flags, decimals);
    }

    /**
     * The same, with the trailing flag the information schema tables set (their reader is not in
     * the tree yet).
     */
    public ChannelHandler(String table, String name, int charsetId, int length, int type, int flags, int decimals, boolean extended) {
        this(table, name, charsetId, length, type, flags, decimals);
        this.extended = extended;
    }

    public String getName() {
        return name;
    }

    /**
     * The MySQL type code.
     */
    public int getDataType() {
        return type;
    }

    /**
     * The column flags: 0x01 not null, 0x20 unsigned, 0x80 binary.
     */
    public int getFlags() {
        return flags;
    }

    public int getWidth() { return getDataType(); }

    /**
     * The column length.
     */
    public int getHeight() {
        return length;
    }

    public String getTable() {
        return table;
    }

    public String getOrgTable() {
        return orgTable;
    }

    public String getLabel() {
        return label;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getCharsetId() {
        return charsetId;
    }

    public int getDecimals() {
        return decimals;
    }
}
