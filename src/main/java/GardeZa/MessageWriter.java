/*
 * Declares a sink, extending ArchiveSink, that takes text entries in several keyed forms: by
 * integer code, by name and code, as a name/value pair, or qualified by three strings and a flag.
 * It also takes flags, lists, records, triples, bare codes and byte blobs. Several forms have both
 * add and set variants, some also a replace or remove variant. Every method returns nothing, so
 * implementations hand no result back to the caller.
 */
package GardeZa;

public interface MessageWriter extends ArchiveSink
{
    void addCodedText(final int p0, final String p1);
    
    void addNamedText(final String p0, final int p1, final String p2);
    
    void setCodedText(final int p0, final String p1);
    
    void addPair(final String p0, final String p1);
    
    void addFlags(final String p0, final boolean[] p1);
    
    void addRecord(final String p0, final String p1, final String p2, final String p3, final String p4, final boolean p5);
    
    void setNamedText(final String p0, final int p1, final String p2);
    
    void addTriple(final int p0, final String p1, final String p2);
    
    void addText(final String p0);
    
    void setText(final String p0);
    
    void addQualified(final String p0, final String p1, final String p2, final boolean p3);
    
    void removeText(final String p0);
    
    void addCode(final int p0);
    
    void replaceCodedText(final int p0, final String p1);
    
    void addList(final String p0, final String[] p1);
    
    void dropText(final String p0);
    
    void endText(final String p0);
    
    void finishText(final String p0);
    
    void setPair(final String p0, final String p1);
    
    void setQualified(final String p0, final String p1, final String p2, final boolean p3);
    
    void replacePair(final String p0, final String p1);
    
    void setCode(final int p0);
    
    void addBlob(final int p0, final long p1, final int p2, final byte[] p3);
}
