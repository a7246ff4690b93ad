/*
 * Reads file details from a line of values by position: setHeader splits a header into column
 * names, and parseValues pairs each value token with the column at the same index.
 */
package GardeZa;

import java.util.StringTokenizer;
import java.util.Vector;

class CsvRowParser {
	
	private String[] columns = null;
	private String header = null;
	
	private boolean ended = false;	
	private long fileSize = 0;
	private String fileTime = "";
	private String fileName = "";
	
	CsvRowParser(String header) {
		setHeader(header);
	}
	
	public String getHeader() {
		return header;
	}
	
	/**
	 * Spaces and semicolons both separate names and no empty tokens are kept, so "filename;
	 * filesize" gives two columns.
	 */
	public void setHeader(String header) {
		StringTokenizer st = null;
		Vector v = new Vector();
		
		st = new StringTokenizer(header, " ;");
		while (st.hasMoreTokens()) {
			v.add(st.nextToken().trim());
		}
		this.columns = (String[])v.toArray(new String[0]);
		this.header = header;
	}
	
	public boolean isEnded() {
		return ended;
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
	
	public void parseValues(String values) {
		StringTokenizer st = null;
		String token = null;
		String column = null;
		String time = "";
		
		st = new StringTokenizer(values, " ;");
		// Any value past the last column is ignored, and columns without a value keep their
		// earlier result. Only filename, filetime and filesize are used, matched without regard to
		// case.
		for(int i = 0; i < columns.length && st.hasMoreTokens(); i++) {
			token = st.nextToken();
			
			column = columns[i];
			if(column.equalsIgnoreCase("filename")) {
				fileName = token;
			} else if(column.equalsIgnoreCase("filetime")) {
				// Repeated filetime columns are joined with spaces, for example "2020-01-01" and
				// "12:00" become "2020-01-01 12:00". A new line's value replaces the previous one.
				if(time.length() > 0) {
					time += " ";
				}
				time += token;
				fileTime = time;
			} else if(column.equalsIgnoreCase("filesize")) {
				// Throws NumberFormatException if the value is not a whole number.
				fileSize = Long.parseLong(token);
			}
		}
	}
}
