package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The "file.service" of a request: opens, dates and deletes the files a script names by path.
 * The mode is "r" or "w"; the flag asks to create what is missing.
 */
public interface FileService {
	InputStream openInputStream(String path, String mode, boolean create) throws IOException, ApiException2;

	OutputStream openOutputStream(String path, String mode, boolean create) throws IOException, ApiException2;

	long getLastModified(String path) throws IOException, ApiException2;

	void delete(String path) throws IOException, ApiException2;

	default InputStream open(String path, String mode, boolean create) throws IOException, ApiException2 { return openInputStream(path, mode, create); }
}
