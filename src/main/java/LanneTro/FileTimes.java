/*
 * Holds created, accessed and modified times as public long fields.
 */
package LanneTro;

class FileTimes
{
	public long createdTime;
	public long accessedTime;
	public long modifiedTime;
}
