/*
 * Creates temporary files with the prefix "ipw", wrapping IOException in error 285.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;

class TempFileCreator implements FileLocator {

	public File getDefaultFile() throws CodedException2 {
		return getFile(null);
	}

	public File getFile(String dir) throws CodedException2 {
		try {
			File path = null;
			if (dir != null && dir.length() > 0) {
				path = new File(dir);
				// A missing directory falls back to null, which makes createTempFile use the
				// system temporary directory; the null suffix gives ".tmp".
				if (!path.exists())
					path = null;
			}

			return File.createTempFile("ipw", null, path);

		} catch (IOException ex) {
			String msg = "Error creating temporary file: " + CodedException2.messageOf(ex);
			throw new CodedException2(285, msg);
		}
	}
}
