/*
 * Receiver contract: takes an alias name, then byte blocks with three strings and a flag array.
 */
package GardeZa;

public interface ArchiveSink
{
    public void setAlias(String name);
    public void readBlock(byte[] block, String s, String s1, String s2, boolean[] flags);
}
