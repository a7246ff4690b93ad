/*
 * Callbacks through which archive components report entries, entry flags, raw bytes, warnings,
 * informational text and completion, each tagged with the archive name.
 */
package LanneTro;

public abstract interface ArchiveListener extends RecordWriter3
{
  public abstract void onEntry(String archive, int entry, String s);
  public abstract void onEntryFlag(String archive, int entry, boolean[] flags);
  public abstract void onBytes(String archive, byte[] bytes, boolean b);
  public abstract void onWarning(String archive, int entry, String s);
  public abstract void onInfo(String archive, int entry, String s);
  public abstract void onFinish(String archive);
}
