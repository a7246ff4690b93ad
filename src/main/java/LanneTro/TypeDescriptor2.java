/*
 * Describes a named type with a size, a numeric type code and an optional ProtocolHandler; the
 * Java class name and the SQL type name are both looked up from the code in SchemaMetadata.
 */
package LanneTro;

public class TypeDescriptor2 {
    public String name;
    public int size;
    public int typeCode;
    public ProtocolHandler metadata;

    public TypeDescriptor2(String name, int size, int typecode) {
        // Leaves metadata null.
        this(name,size,typecode,null);
    }


    public TypeDescriptor2(String name, int size, int typecode,
                        ProtocolHandler metadata) {
        this.name = name;
        this.size = size;
        this.typeCode = typecode;
        this.metadata = metadata;
    }

    public String getTypeName() {
        return SchemaMetadata.javaClassForType(typeCode);
    }

    public String getSqlTypeName() throws FunctionException {
        return SchemaMetadata.sqlTypeName(typeCode);
    }
}
