package GardeZa;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that will automatically open the next file
 * in a series when it reaches the end of the previous one.
 * 
 * The path to the first file is specified, and replacement
 * characters ("?") can be used to indicate where to put
 * the file number; the number is zero-padded to the count
 * of "?" characters.
 */
class NumberedFileInputStream extends InputStream {
	private InputStream current;
	private String pathPattern = "";
	private boolean numbered = false;
	private int fileIndex = 0;

	public NumberedFileInputStream(String pathPattern) throws CryptoException4  {
		this.pathPattern = pathPattern;
		openFile( pathPattern );
	}

	//------------------------------------------------------------------
	//  Internal implementation
	//------------------------------------------------------------------
	
	/**
	 * Closes the currently open file, if any, and opens
	 * a new one.
	 * @param path			The file to open.
	 * @throws CryptoException4 	If a serious problems occurs.
	 */
	private void openFile(String path) throws CryptoException4 {
		//	If a stream is already open, close it.
		try {
			if (current != null){
				current.close();
			}
		} catch (IOException e) {
			throw new CryptoException4( 304, "Error closing file \"" + path + "\".");
		}

		boolean first = fileIndex == 0;

		//	If the specified path contains one or more "?" characters, replace them with
		//	the file index. If there is more than one "?" character, pad the file index with zeros.
		if( path.indexOf("?") > 0) {
			
			numbered = true;
			int start = path.indexOf("?");
			int len = 0;
			// Only the first run of "?" is replaced, and its length sets the zero padding:
			// "f??.dat" with index 3 gives "f03.dat".
			for( int i = start; i < path.length() && path.charAt(i) == '?'; i ++) {
				len ++;
			}
			
			// Numbers wider than the run are not cut, so index 100 with "??" gives "100".
			String nstring = "" + fileIndex;
			while( len > nstring.length() ) {
				nstring = "0" + nstring;
			}
			path = path.substring(0, start) + nstring + path.substring( start + len);
			
			fileIndex ++;
		}

		File file = new File(path);
		//	If a "?" wasn't present and the file doesn't exist, complain.
		boolean exists = file.exists();
		
		// Only the first file must exist; a later missing file ends the series.
		if ( first && ! exists) {
			throw new CryptoException4(4, "File \"" + path + "\" does not exist.");
		}

		//	Open the file.
		try {
			
			current    = new BufferedInputStream(new FileInputStream(path));
			
		} catch (IOException e){
			// For numbered paths, the first missing file ends the series and the index steps back
			// to the last file opened.
			if ( first ) {
				throw new CryptoException4(4, "Cannot open file \"" + path + "\" for reading.");
			} else {
				current     = null;
				numbered    = false;
				fileIndex  -= 1;
			}
		}
	}
	
	//------------------------------------------------------------------
	//  Read methods
	//------------------------------------------------------------------

	/**
	 * Check to see if there are any bytes availble to read. If not,
	 * and if there is another file available, call openFile() to read
	 * it in.
	 */
	
	public int read() throws IOException{
		// Moving to the next file happens only once the current one reports no available bytes.
		if (numbered && available() == 0){
			openFile(pathPattern);
		}
		if (current == null) {
			return -1;
		}
		return current.read();
	}

	public int read( byte[] array ) 
		throws IOException{
		
		return read( array, 0, array.length );
	}
	
	public int read( byte[] buffer, int off, int len) throws IOException {
		if (buffer == null) {
			throw (new NullPointerException());
		} else if ((off < 0) || (off > buffer.length) || (len < 0) ||
			((off + len) > buffer.length) || ((off + len) < 0)) {
			throw (new IndexOutOfBoundsException());
		}
	
		if (len == 0) {
			return 0;	
		}

		int c = read();
		
		if (c == -1) {
			return -1;
		}
		buffer[off] = (byte)c;

		int i = 1;
		
		try {
			// Reads byte by byte through read() so that a single call can cross a file boundary.
			for( ; i < len; i ++) {
				c = read();
				if (c == -1) {
					break;
				}
				if (buffer != null) {
					buffer[off + i] = (byte)c;
				}
			}
		} catch (IOException ee) {
			//  Return the bytes read so far.
		}
		
		return i;
	}

	public long skip(long n) throws IOException{
		return current.skip(n);
	}

	/**
	 * Check to see if there are any bytes availble to read. If not,
	 * and if there is another file available, call openFile() to read
	 * it in.
	 */
	public int available() throws IOException{
		// Throws NullPointerException if an earlier open left current null while numbered is still
		// set.
		if (numbered && current.available() == 0){
			openFile(pathPattern);
		}
		return (current == null ? 0 : current.available());
	}

	public void close() throws IOException{
		if (current != null) {
			current.close();
		}
	}

	public void mark(int readlimit) {
		current.mark(readlimit);
	}
	public void reset() throws IOException{
		 current.reset();
	}

	public boolean markSupported(){
		return current.markSupported();
	}

	public int getFileIndex() {
		return fileIndex;
	}
	
}
