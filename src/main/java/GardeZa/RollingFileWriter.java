/*
 * Background writer that drains a shared Vector of strings into a UTF-8 file in append mode, one
 * line per string, and rotates the file through StringUtil.rotateFile when it reaches maxFileSize.
 * run loops taking a snapshot of the queue, writing it and waiting briefly when idle; it ends
 * after stop or once no messages arrive for about two seconds.
 */
package GardeZa;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Vector;

/*
 * Writing data to file
 */
class RollingFileWriter implements Runnable
{
    private Vector queue;

    /**
     * Cleared when run starts and set again when run ends, so isStopped turns true after the loop
     * exits for any reason.
     */
    private boolean stopped;

    private long maxFileSize;

    /**
     * File length as last read from disk; unflushed bytes are counted separately in
     * bytesSinceFlush.
     */
    private long currentFileSize;

    private long bytesSinceFlush;

    private static Object FILE_LOCK = new Object();

    private static final int MAX_BYTES_BEFORE_FLUSH = 500 * 1024;

    private static final int FLUSH_INTERVAL_MS = 2000;

    private String path;

    BufferedWriter writer = null;

    public RollingFileWriter(String path, long maxFileSize, Vector queue) {
        this.path = path;
        this.maxFileSize = maxFileSize;
        this.queue = queue;
        currentFileSize = 0;
        bytesSinceFlush = 0;
        stopped = false;
    }

    @Override
    public void run() {
        // A stop call made before run begins is overwritten here.
        stopped = false;
        if (StringUtil.isNullOrEmpty(path)) {
            stopped = true;
            return;
        }

        try {
            openWriter();
            boolean isStopping = false;
            long lastFlushTime = now() + FLUSH_INTERVAL_MS;
            for(;;) {

                if (stopped) {
                    isStopping = true;
                }

                Vector messages;
                synchronized(queue) {
                    // Copying and clearing under the queue's monitor lets the writing below happen
                    // outside it.
                    messages = (Vector)queue.clone();
                    queue.clear();
                }
                int messageCount = messages.size();

                // Idle exit: lastFlushTime moves two seconds ahead after each non-empty batch, so
                // an empty snapshot after that deadline ends the loop.
                if ((now() > lastFlushTime) && (messageCount == 0)) {
                    break;
                }
                
                /* Writing all messages without flush beside the last one */
                for (int i = 0; i < messageCount; i++) {
                    writeLine((String)messages.get(i), (i == (messageCount-1)));
                }

                synchronized(queue) {
                    // Once stop has been seen at the top of an iteration, the batch taken in that
                    // iteration is written and the loop then exits.
                    if (stopped && isStopping) {
                        break;
                    }
                    if (messageCount == 0) {
                        // Object.wait needs the queue's monitor, which is held here; without it
                        // wait throws IllegalMonitorStateException.
                        waitOn(queue, 100);
                    } else {
                        lastFlushTime = now() + FLUSH_INTERVAL_MS;
                    }
				}
			}
		} catch (Exception ex) { 
			ex.printStackTrace();
        } finally {
        	try {
        	   closeWriter();
        	   stopped = true;
        	} catch (Exception exx) { }
		}
    }

    public void stop() {
        stopped = true;
    }

	public boolean isStopped() {
		return stopped;
	}

    private void openWriter() throws Exception {
    	synchronized(FILE_LOCK) {
	        if (writer == null) {
	            OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
	            writer = new BufferedWriter(fileWriter);
	            currentFileSize = (new File(path)).length();
	            bytesSinceFlush = 0;
	        }
    	}
    }

    private void writeLine(String text, boolean isLastRecord) throws Exception {
    	synchronized(FILE_LOCK) {
	        if ((writer != null) && (text != null)) {
	            rollIfNeeded();
	            writer.write(text);
	            writer.write(System.getProperty("line.separator"));
		    	bytesSinceFlush += StringUtil.getBytes(text).length;
	            // Flushes at the end of each batch or after more than 500 KB since the last flush,
	            // then rereads the file length used for rolling.
	            if ((isLastRecord)||(bytesSinceFlush > MAX_BYTES_BEFORE_FLUSH)) {
	                writer.flush();
	            	bytesSinceFlush = 0;
	                currentFileSize = (new File(path)).length();
	            }
	        }
    	}
    }

    private void closeWriter() throws Exception {
    	synchronized(FILE_LOCK) {
	        if (writer != null) {
	        	writer.close();
	       	}
	        currentFileSize = (new File(path)).length();
        	bytesSinceFlush = 0;
	        writer = null;
    	}
    }

    private void rollIfNeeded() throws Exception {
        // A maxFileSize of zero or less disables rotation.
        if (maxFileSize <= 0) {
        	return;
        }

        // Example: with a limit of 1000, 900 bytes on disk and 150 unflushed, 1050 >= 1000, so the
        // file is rotated before the next line.
        if ((bytesSinceFlush + currentFileSize) >= maxFileSize) {
			closeWriter();
        	StringUtil.rotateFile(path);
            openWriter();
       	}
    }

	private static void waitOn(Object waitHandle, int milliseconds) {
		try {
			waitHandle.wait(milliseconds);
		} catch (InterruptedException ie) {
			// ignored
		}		
	}

	private static long now() {
		Calendar cal = Calendar.getInstance(); 
		return cal.getTimeInMillis();
	}

}
