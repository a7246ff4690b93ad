/*
 * Callback contract with eight methods for reporting messages, file errors, status, info, file
 * lists, confirmations, data blocks and completion.
 */
package LanneTro;

public interface ArchiveListener2 
{
	void onMessage(int i, String s);
	void onFileError(String s, int i, String s1);	
	void onStatus(int i, String s);
	void onInfo(int i, String s);
	void onFileList(String[] s);
	void onConfirm(String s, String s1, String s2, String[] as, boolean flag);
	void onData(byte[] abyte0, String s, String s1, String s2, String s3, String s4, boolean[] aflag);
	void onComplete(String s);
}
