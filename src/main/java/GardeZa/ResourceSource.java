package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations on a store addressed by path: folders, removal, moves, modification times and
 * streams to read and write.
 */
public interface ResourceSource {
	void createDir2(String dir) throws IOException;

	void delete2(String path) throws IOException;

	String resolvePath(String url) throws IOException;

	long getLastModified2(String path) throws IOException;

	void move2(String path, String target) throws IOException;

	InputStream openRead(String filename, String options, boolean isCompressed) throws IOException;

	OutputStream openWrite2(String filename, String options, boolean compress) throws IOException;
}
