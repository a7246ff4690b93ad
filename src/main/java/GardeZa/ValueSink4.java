/*
 * Adds setters for text, flag arrays and bytes under a name to ConnectionDataSink, along with
 * removal of a named value. Four of the setters also take an index.
 */
package GardeZa;

// ****************************************************************
// The ValueSink4 interface.
// Interface defining additional updating functions
// ****************************************************************

public interface ValueSink4 extends ConnectionDataSink {
    public void setText(String sName, int iIndex, String sValue);

    public void setFlags(String sName, int iIndex, boolean[] bValue);

    public void setBytes(String sName, byte[] bterValue,
            boolean bUseReference);

    public void setLabelText(String sName, int iIndex, String sValue);

    public void setAltText(String sName, int iIndex, String sValue);

    public void removeValue(String sName);
}
