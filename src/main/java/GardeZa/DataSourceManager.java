/*
 * Declares entry operations on a data source, each taking a folder or directory path plus a name,
 * mask or data string, and each able to fail with IOException or ApiException2.
 */
package GardeZa;

import java.io.IOException;

public interface DataSourceManager extends ResourceSource {
	void updateEntry(String folderPath, String schemaName, String newData) throws IOException, ApiException2;

	void removeEntry(String directoryName, String mask) throws IOException, ApiException2;

	void renameEntry(String directoryName, String maskName) throws IOException, ApiException2;

	FileEntry[] listEntries(String directoryPath, String fileNameMask, String maxLength) throws IOException, ApiException2;

	boolean existsEntry(String folderPath, String fileName) throws IOException, ApiException2;

	String readEntry(String folderPath, String filenameField) throws IOException, ApiException2;

	String readText(String folderPath) throws IOException, ApiException2;

	void writeEntry(String folderPath, String filenameField, String newData) throws IOException, ApiException2;

	/**
	 * The default just delegates to getLastModified2, inherited from ResourceSource, so
	 * implementers only need to supply that method.
	 */
	default long getLastModified(String path) throws IOException { return getLastModified2(path); }
}
