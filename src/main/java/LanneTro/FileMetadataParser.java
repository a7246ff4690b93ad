/*
 * Reads file metadata from a line by position, using a spec whose space- or semicolon-separated
 * words name the field at each position. The names filename, filetime and filesize, matched
 * ignoring case, fill the getters; any other name skips its token.
 */
package LanneTro;

import java.util.StringTokenizer;
import java.util.Vector;

class FileMetadataParser {
	private String names[] = null;
	private String spec = null;
	private boolean checked = false;
	private long fileSize = 0;
	private String fileTime = "";
	private String fileName = "";

	FileMetadataParser(String spec) {
		setSpec(spec);
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		Vector tokens = new Vector();
		StringTokenizer tokenizer = new StringTokenizer(spec, " ;");
		while (tokenizer.hasMoreTokens())
			tokens.add(tokenizer.nextToken().trim());
		names = new String[0];
		names = (String[]) tokens.toArray(names);
		this.spec = spec;
	}

	public boolean isChecked() {
		return checked;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileTime() {
		return fileTime;
	}

	public String getFileName() {
		return fileName;
	}

	public void parseFields(String line) {
		StringTokenizer tokenizer = new StringTokenizer(line, " ;");
		String time = "";
		// Stops when either the names or the tokens run out, and fields absent from the line keep
		// their earlier values. Every filetime position adds its token to one space-joined string,
		// so tokens T1 and T2 give fileTime "T1 T2". A non-numeric filesize token throws
		// NumberFormatException.
		for (int i = 0; i < names.length && tokenizer.hasMoreTokens(); i++) {
			String token = tokenizer.nextToken();
			String field = names[i];
			if (field.equalsIgnoreCase("filename"))
				fileName = token;
			else if (field.equalsIgnoreCase("filetime")) {
				if (time.length() > 0)
					time += " ";
				time += token;
				fileTime = time;
			} else if (field.equalsIgnoreCase("filesize"))
				fileSize = Long.parseLong(token);
		}
	}
}
