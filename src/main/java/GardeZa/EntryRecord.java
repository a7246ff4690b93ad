package GardeZa;

/**
 * One vault of a Glacier vault listing: creation and last inventory dates, ARN, name, number of
 * archives and size in bytes.
 */
public class EntryRecord
{
  private TextBuffer creationDate = new TextBuffer();
  private TextBuffer lastInventoryDate = new TextBuffer();
  private TextBuffer vaultArn = new TextBuffer();
  private TextBuffer vaultName = new TextBuffer();
  private int numberOfArchives;
  private long sizeInBytes;

  public String getCreationDate() { return creationDate.getValue(); }

  public void setCreationDate(String value) { creationDate.setValue(value); }

  public String getLastInventoryDate() { return lastInventoryDate.getValue(); }

  public void setLastInventoryDate(String value) { lastInventoryDate.setValue(value); }

  public String getVaultArn() { return vaultArn.getValue(); }

  public void setVaultArn(String value) { vaultArn.setValue(value); }

  public String getVaultName() { return vaultName.getValue(); }

  public void setVaultName(String value) { vaultName.setValue(value); }

  public int getNumberOfArchives() { return numberOfArchives; }

  public void setNumberOfArchives(int value) { numberOfArchives = value; }

  public long getSizeInBytes() { return sizeInBytes; }

  public void setSizeInBytes(long value) { sizeInBytes = value; }
}
