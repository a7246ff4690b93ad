/*
 * Callback contract that extends ArchiveSink with eleven write methods. An implementation receives
 * sections and headers with a depth or indent, plus entries, attributes, flags, records, counts,
 * values, markers, labels and items.
 */
package GardeZa;

public interface SoapListener extends ArchiveSink 
{
    public void writeSection(int indent, String data);
    public void writeEntry(String argStatus, int loadBalance, String argContextTag);
    public void writeHeader(int depth, String data);
    public void writeAttribute(String argAssetName, String argBatched);
    public void writeFlags(String batched, boolean[] diskQuotas);
    public void writeRecord(String localDelete, String security, String rawXml, String resourceGroup, String content, boolean targetVersion);
    public void writeCount(int accessLevel);
    public void writeValue(int size, long lastAccess, int lastUpdate);
    public void writeMarker(int lastSupported);
    public void writeLabel(int size, String executionId);
    public void writeItem(int recommendedChunkSize, String execArgs, String processingInterval);
}
