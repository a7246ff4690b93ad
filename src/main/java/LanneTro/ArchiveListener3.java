/*
 * Declares the callbacks an archive operation can raise for errors, warnings, progress, renames,
 * file listings, data blocks and file details. Boolean array parameters act as out-values that the
 * listener sets to give its answer.
 */
package LanneTro;

public interface ArchiveListener3 {
	void reportError(int code, String message);

	void reportFailure(String name, int code, String message);

	void reportWarning(int code, String message);

	void reportStep(int step);

	void reportStatus(int code, String message);

	void reportRename(String oldName, String newName);

	void reportFileList(String[] names, String[] values);

	void reportEntry(int index, String name, String value);

	/**
	 * The listener writes its decision into overwrite.
	 */
	void confirmOverwrite(String name, boolean[] overwrite);

	void reportData(byte[] data, String name, String path, String info, boolean[] accept);

	void reportFile(String name);

	void reportProgress(int percent);

	void reportDenied(String name, int code, String message);

	void reportBlock(int index, long offset, int length, byte[] data);

	void reportFiles(String name, String path, String[] names, String[] values);

	void reportFileInfo(String name, String value, String type, String detail, String extra, boolean flag);
}
