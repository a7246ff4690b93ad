package LanneTro;

import java.util.Vector;

/**
 * One row of the PROVIDER_TYPES schema rowset: a data type the server reports, in the 21 slots of
 * RowsetSchemas.DATA_TYPES_SCHEMA.
 */
class ProviderTypeInfo {
    String typeName;
    int dataType;
    int columnSize;
    String literalPrefix;
    String literalSuffix;
    String createParams;
    int isNullable;
    int caseSensitive;
    int searchable;
    int unsignedAttribute;
    int fixedPrecScale;
    int autoUniqueValue;
    String localTypeName;
    int minimumScale;
    int maximumScale;
    String guid;
    String typeLib;
    String version;
    int isLong;
    int bestMatch;
    int isFixedLength;

    public ProviderTypeInfo(String typeName, int dataType, int columnSize, String literalPrefix, String literalSuffix, String createParams, int isNullable, int caseSensitive, int searchable, int unsignedAttribute, int fixedPrecScale, int autoUniqueValue, String localTypeName, int minimumScale, int maximumScale, String guid, String typeLib, String version, int isLong, int bestMatch, int isFixedLength) {
        this.typeName = typeName;
        this.dataType = dataType;
        this.columnSize = columnSize;
        this.literalPrefix = literalPrefix;
        this.literalSuffix = literalSuffix;
        this.createParams = createParams;
        this.isNullable = isNullable;
        this.caseSensitive = caseSensitive;
        this.searchable = searchable;
        this.unsignedAttribute = unsignedAttribute;
        this.fixedPrecScale = fixedPrecScale;
        this.autoUniqueValue = autoUniqueValue;
        this.localTypeName = localTypeName;
        this.minimumScale = minimumScale;
        this.maximumScale = maximumScale;
        this.guid = guid;
        this.typeLib = typeLib;
        this.version = version;
        this.isLong = isLong;
        this.bestMatch = bestMatch;
        this.isFixedLength = isFixedLength;
    }

    /**
     * The 21 slots in constructor order. A value of -1 in the unsigned attribute, minimum scale or
     * maximum scale becomes null (the type has none), while other ints are always boxed.
     */
    public Vector toVector() {
        Vector rec = new Vector();
        rec.add(this.typeName);
        rec.add(Integer.valueOf(this.dataType));
        rec.add(Integer.valueOf(this.columnSize));
        rec.add(this.literalPrefix);
        rec.add(this.literalSuffix);
        rec.add(this.createParams);
        rec.add(Integer.valueOf(this.isNullable));
        rec.add(Integer.valueOf(this.caseSensitive));
        rec.add(Integer.valueOf(this.searchable));
        rec.add(this.unsignedAttribute == -1 ? null : Integer.valueOf(this.unsignedAttribute));
        rec.add(Integer.valueOf(this.fixedPrecScale));
        rec.add(Integer.valueOf(this.autoUniqueValue));
        rec.add(this.localTypeName);
        rec.add(this.minimumScale == -1 ? null : Integer.valueOf(this.minimumScale));
        rec.add(this.maximumScale == -1 ? null : Integer.valueOf(this.maximumScale));
        rec.add(this.guid);
        rec.add(this.typeLib);
        rec.add(this.version);
        rec.add(Integer.valueOf(this.isLong));
        rec.add(Integer.valueOf(this.bestMatch));
        rec.add(Integer.valueOf(this.isFixedLength));
        return rec;
    }

    public int getBestMatch() {
        return this.bestMatch;
    }

    public int getDataType() {
        return this.dataType;
    }
}
