/*
 * Writes bytes straight to a RandomAccessFile at its current position and lets callers jump back
 * to named marks. mark records the position under a name. rewindToMark saves the current position
 * and seeks to the latest mark of that name, and restorePosition seeks back to the saved spot.
 * finish cuts the file at the current position.
 */
package GardeZa;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

class RandomAccessSink implements RewindableSink {
	private RandomAccessFile file;
    private boolean closeOnFinish = false;
    long savedPosition = 0;

    /**
     * Parallel lists: entry n of markNames goes with entry n of markPositions, and a repeated name
     * keeps both entries.
     */
    Vector markNames = new Vector();
    Vector markPositions = new Vector();
	
    @Override
    public void setCloseOnFinish(boolean closeOnFinish) {
        this.closeOnFinish = closeOnFinish;
    }
    
    public RandomAccessSink(RandomAccessFile file) {
        this.file = file;
    }
    
	@Override
	public void write(byte[] buf, int offset, int len) throws IOException {
		file.write(buf, offset, len);
	}
	
	@Override
	public void writeByte(int b) throws IOException {
		file.write(b);
	}

	@Override
	public void flush() throws IOException {
		// nothing
	}

	@Override
	public void finish() throws IOException {
        // Truncating drops any bytes past the current position, such as old content of a reused
        // file; the file is still closed in the finally block if setLength throws.
        try {
            file.setLength(file.getFilePointer());
        } finally {
            if (closeOnFinish) {
                file.close();
            }
        }
	}

	@Override
	public void mark(String sMarkId) throws IOException {
		markNames.add(sMarkId);
        markPositions.add(new Long(file.getFilePointer()));
	}

	@Override
	public boolean rewindToMark(String sMarkId) throws IOException {
		// The current position is saved even when no mark matches and false is returned.
		savedPosition = file.getFilePointer();
		for (int n = markNames.size() - 1; n >= 0; n--) {
			if (((String) markNames.get(n)).equals(sMarkId)) {
				file.seek(((Long) markPositions.get(n)).longValue());
				return true;
			}
		}

		return false;
	}
	
    public void truncate() throws IOException {
    	file.setLength(file.getFilePointer());
    }
	
	@Override
	public void restorePosition() throws IOException {
		file.seek(savedPosition);
	}

	@Override
	public boolean isBuffered() {
		return false;
	}
}
