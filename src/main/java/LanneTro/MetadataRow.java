package LanneTro;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row of named properties, each holding one or more values, as the metadata tables and the
 * cache pass them around.
 */
public interface MetadataRow {

    String getProperty(String name);

    void setProperty(String name, String rawValue) throws FunctionException;

    /**
     * The first value of the property.
     */
    String getStringProperty(String name) throws FunctionException;

    String getPropertyIndexed(String name, int index) throws FunctionException;

    int getIntProperty(String name) throws FunctionException;

    String[] getPropertyNames();

    String[] getValues(String name);

    /**
     * Sets the first value of the property.
     */
    void addProperty(String name, String rawValue) throws FunctionException;

    /**
     * Adds a value after the values the property already has.
     */
    void putProperty(String name, String rawValue) throws FunctionException;

    void setPropertyAt(String name, String rawValue, int index) throws FunctionException;

    void setPropertyByIndex(int index, String rawValue) throws FunctionException;

    void setPropertyByIndexAt(int index, String rawValue, int i) throws FunctionException;

    void removeProperty(String name) throws FunctionException;

    void copyFrom(MetadataRow row) throws FunctionException;

    void setDirty(boolean value);

    boolean isDirty();

    HashMap toMap() throws FunctionException;

    void fromMap(HashMap map) throws FunctionException;

    Vector toVector() throws FunctionException;

    void fromVector(Vector data) throws FunctionException;

    void putValues(String name, Vector val0) throws FunctionException;

    int indexOf(String name) throws FunctionException;

    String getNameAt(int index) throws FunctionException;

    String getValueAt(int index, int i) throws FunctionException;

    int lengthAt(int index) throws FunctionException;

    default String getValue(String name) throws FunctionException { return getStringProperty(name); }

    default String getString(String name) throws FunctionException { return getStringProperty(name); }

    default String getAttribute(String name) throws FunctionException { return getStringProperty(name); }

    default void setAttribute(String name, String rawValue) throws FunctionException { addProperty(name, rawValue); }

    default String[] getAttributeNames() { return getPropertyNames(); }
}
