package GardeZa;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A reference counted log writer shared by all users of the same log path.
 * Messages are queued and written by a background writer task; when the
 * queue is full, further messages are dropped and counted.
 */
public class SharedLogWriter {
	
	/**
	 * The prefix that marks a path as an event sink instead of a physical file.
	 */
	public static final String SINKEVENT_PREFIX = "SINKEVENT://";
	
	/** the maximum number of pending messages */
	private static final int MAX_PENDING_MESSAGES = 25000;
	
	/** the time format for the timestamp */
	private static final SimpleDateFormat TIMESTAMP_FORMAT = 
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	/** the list of instances */
	private static Hashtable instances = new Hashtable();
	
	/** the pending messages to be written to the log */
	private Vector pending;

	/** the normalized key for this instance */
	private String key;
	
	/** the log file for this instance */
	private String path;

	/** the verbosity for this instance */
	private int level;
	
	/** the reference count for shared log writers */
	private int refCount;
	
	/** the dropped messages */
	private long droppedCount = 0;
	
	/** specifies the maximum size the file can be */
	private long maxFileSize;
	
	/** the writer task used to write messages to disk */
	private RollingFileWriter writerTask;
	
	/** the thread associated with the writer task */
    private Thread writerThread;
	
	/** used to notify of data flowing into the logger */
	private ConnectionListener listener;
	
	/** true if this is a remote logging instance */
	private boolean remote;
	
	/**
	 * Construct a shared log writer with the specified key and path. 
	 * @param key the key to be used to reference the log writer
	 * @param path the full path to the log file
	 */
	private SharedLogWriter(String key, String path) {
		
		// create the vector of pending messages
		pending = new Vector();
		
		// save the specified key and path
		this.key = key;
		// Open and find both pass an absolute path for file targets; sink paths are kept as given.
		this.path = path;
		
		// set the initial verbosity
		this.level = 0;
		
		// no maximum file size by default
        this.maxFileSize = 0;
        
        // the reference count are tracked based upon the instances
        this.refCount = 0;
        
        // the writer is created on first use
        this.writerTask = null;
        this.writerThread = null;
        
        // this may be a remote write stream instance
        this.remote = (this.path != null && this.path.toUpperCase().startsWith(SINKEVENT_PREFIX));
	}
	
	/**
	 * Set the event listener for this log writer.
	 * @param listener the connection listener
	 */
	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Get the normalized key for this instance.
	 * @return the unique key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Get the full path for this instance.
	 * @return the path to the log file
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * Get the level for this instance.
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}

	
	/**
	 * Open the shared writer for the specified path or equivalent path and verbosity
	 * or higher level. If no instance exists, then create a new reference using
	 * the specified level, path and maximum log size.
	 * @param path the path for the log
	 * @param verbosity the verbosity for this instance
	 * @param maxLogSize the maximum log file size
	 * @return the shared reference
	 */
	public static SharedLogWriter open(String path, int verbosity, String maxLogSize) {
		
		// create a shared objects for writing to a single log file
		synchronized(instances) {

			// create a new writer or return one that already exists
			SharedLogWriter writer = null;
			
			// normalize the path
			String normalized = path;
			// The prefix check here is case-sensitive while the constructor checks it
			// case-insensitively, so a lower-case sink prefix is resolved as a file path.
			if(normalized != null && !normalized.startsWith(SINKEVENT_PREFIX)) {
				File file = new File(path);
				normalized = file.getAbsolutePath();
			}
		   		
			if(normalized != null && normalized.length() > 0) {
				
				// force an upper case version as the key is case-insensitive
				String key = normalized.toUpperCase();
				// Keys are upper-cased, so paths differing only in case share one writer.
				if(instances.containsKey(key)) {
					
					// increment the reference count if this instance is being used
					writer = (SharedLogWriter) instances.get(key);
					// Every successful open must be matched by one release with getKey, or the
					// writer is never closed.
					writer.refCount++;
					
					// if the new verbosity is higher, promote
					if(verbosity > writer.level) {
						// The level is only raised, never lowered, so the most verbose opener sets
						// the level for all sharers.
						writer.level = verbosity;
					}
				}
				else {				
					// create and register a shared log instance
					writer = new SharedLogWriter(key, normalized);
					writer.level = verbosity;
					// The maximum size is taken from the first opener only; later opens with a
					// different size do not change it.
					writer.maxFileSize = StringUtil.toLong(maxLogSize);
					writer.refCount = 1;
					
					// save the instance by normalized key
					instances.put(key, writer);									
				}
			}
			// Null is returned for a null or empty path.
			return writer;
		}	
	}
	
	public static SharedLogWriter getInstance(String path) { return find(path); }

	/**
	 * Find the shared writer for the specific instance that uses this path.
	 * @param path the path being used for logging
	 * @return the shared writer reference
	 */
	public static SharedLogWriter find(String path) {
		
		// create a shared objects for writing to a single log file
		synchronized(instances) {

			// create a new writer or return one that already exists
			SharedLogWriter writer = null;
			
			// normalize the path
			String normalized = path;
			if(normalized != null && !normalized.startsWith(SINKEVENT_PREFIX)) {
				File file = new File(path);
				normalized = file.getAbsolutePath();
			}
		   		
			if(normalized != null && normalized.length() > 0) {
				
				// force an upper case version as the key is case-insensitive
				String key = normalized.toUpperCase();
				if(instances.containsKey(key)) {
					
					// return the registered instance
					writer = (SharedLogWriter) instances.get(key);	
				}
				else {				
					// just return a newly created writer without registering it
					writer = new SharedLogWriter(key, normalized);
				}
			}
			return writer;
		}	
	}
	
	/**
	 * Reduce the reference count for the specified reference. The count will be
	 * decremented until it reaches 0. At that time the reference will actually close.
	 * @param normalized the normalized key of the log writer to release
	 */
	public static void release(String normalized) {
		
		// synchronized the entire list and reduce the reference count
		synchronized(instances) {
 			
 			// only check containment if the key is not empty
 			if(!StringUtil.isEmpty(normalized)) {
 				
				// get the matching entry
 				if(instances.containsKey(normalized)) {			

 					// decrement the reference count
					SharedLogWriter entry = (SharedLogWriter) instances.get(normalized);
					// release takes the upper-cased key from getKey, not the raw path.
					entry.refCount--;
				
					// check if the reference count has reached 0, then close this writer
					if(entry != null && entry.refCount == 0) {
						
						// stop the writer task
						entry.closeWriter();
						
						// now wait for the writer thread to finish
						entry.waitForWriter();

						// destroy the reference
						if(instances.containsKey(normalized)) {
							instances.remove(normalized);
						}
					}
 				}
 			}
		}				
	}
	
	/**
	 * Wait until the writer thread has finished.
	 */
	public void waitForWriter() {
		
		// wait for all messages to complete
		if(writerThread != null) {
			while(writerThread.isAlive());
		}
	}
	
	/**
	 * Log a message. This message is not treated as a format string. The message
	 * will be logged if the level is lower or equal to the instance level.
	 * @param level the level used to judge if the message should be logged
	 * @param message the message to log. 
	 */
	public void log(int level, String message) {
		write(level, message, null, true);
	}
	
	/**
	 * Log a message. If the arguments array is defined, then the message is
	 * treated as a format string. The message will be logged if the level is
	 * lower or equal to the instance level.
	 * @param level the level used to judge if the message should be logged
	 * @param message the message to log, a null message will be ignored. 
	 * @param args the optional list of arguments
	 */
	public void logWithArgs(int level, String message, String[] args) {
		write(level, message, args, true);
	}
	
	/**
	 * Write the message to the log using a optional timestamp and level.
	 * @param level the trace level to use to record a message, a value of -1 will ignore 
	 * 	checking the verbosity settings
	 * @param message the message to log, a null message will be ignored
	 * @param args the optional list of arguments
	 * @param timestamp if true the timestamp and level are logged
	 */
	public void write(int level, String message, String[] args, boolean timestamp) {
		
		// always ignore if the message is null or the file name is null
		if(StringUtil.isEmpty(path) || message == null) {
			// Only the path and message are checked; an empty message is still written.
			return;
		}
		
		// process the message if the level is less than or equal to this level OR
		// the listener is defined or the required level is -1
		if(listener != null || level == -1 || 
				level <= this.level) {
		
			// check if the string is formatted
			String msg = message;
			if(args != null && args.length > 0) {
				msg = StringUtil.format(message, args);
			}
			
			// create a string builder to add timestamp
			StringBuilder builder = new StringBuilder();
			
			// add the timestamp if the flag is set and no listener is defined
			if(timestamp && null == listener) {
					
				// now append the date-time string and the level
				String stamp;
				synchronized(TIMESTAMP_FORMAT) {
					stamp = TIMESTAMP_FORMAT.format(new Date());
				}
				
				// iterate over the leader characters and append to the builder
				int ctr = 0;
				// Leading line breaks and tabs are kept before the timestamp, so a message
				// starting with a blank line still starts the stamped line on a new line.
				for(ctr=0; ctr < msg.length(); ctr++) {
					char ch = msg.charAt(ctr);
					if(ch == '\r' || ch == '\n' || ch == '\t') {
						builder.append(ch);
					}
					else {
						break;
					}
				}
				// Example line: the timestamp, a tab, the level, a tab, then the message.
				builder.append(stamp).append("\t").append(level).append("\t").append(msg.substring(ctr));
			}
			else {
				// just append the message as no leader will be inserted
				builder.append(msg);
			}

			// if the listener is defined then stream to it
			if(listener != null) {
				listener.notifyConnected(builder.toString(), level);
			}

			// queue the message unless this is a remote instance
			if(!remote) {

				// check if the maximum has been exceeded
				if(pending.size() >= MAX_PENDING_MESSAGES) {
					// increment the dropped messages count
					droppedCount++;
				}
				else {
					
					// check if anything has been dropped and log that info
					if(droppedCount > 0) {
						
						// get a description of the dropped messages
						String dropped = "Dropped " + droppedCount + 
							" messages due to exceeding the maximum log messages size.";
						
						// reset the drop count and add the dropped message
						droppedCount = 0;
						// The drop notice is written through log at the same level, which calls
						// back into write before the current message is queued, so the notice
						// comes first.
						log(level, dropped);
					}
					
					// add the message to the list
					enqueue(builder.toString());
				}
			}
		}

	}
	
	/**
	 * Determine if the writer is idle. An idle writer has no pending messages
	 * and no running writer task.
	 * @return true if idle, otherwise false
	 */
	public boolean isIdle() {
		
		boolean writerStopped;
		synchronized(pending) {
 			// The check takes the pending lock so that the queue size and the writer state are
 			// read together.
 			writerStopped = (writerTask == null)? true: writerTask.isStopped();
 			return (pending.size() == 0 && writerStopped);
		}		
	}

   /**
    * Stop the writer task. If the writer does not exist, then this call is ignored.
    */
   private void closeWriter() {
 	
    	// stop the writer task if it exists
        if(writerTask != null) {
        	synchronized(pending) {
            writerTask.stop();
        	}
         }        
    }
	
	/**
	 * Add a message to the pending list and wake the writer.
	 * @param message the final message
	 */
	private void enqueue(String message) {
		
		// now add it to the list of messages
		synchronized(pending) {
			
			// add the element
			pending.add(message);
			
			// check if the writer needs to be initialized
			startWriter();
			
			// force the pending list to notify any writers
			wake(pending);
		}
	}
	
	/**
	 * Check if a logger task needs to be created, if so then create. If the task
	 * is not alive, then a new thread is created.
	 */
	private void startWriter() {
		
		// now if the writer is null create one
        if(writerTask == null) {

        	// create the logger task
        	writerTask = new RollingFileWriter(this.path,  this.maxFileSize, this.pending);
        }

    	// now if the thread is null or no longer alive, start a new one
    	if(writerThread == null || !writerThread.isAlive()) {
    		// A writer task that has stopped gets a fresh thread, which reuses the same task
    		// object and queue.
    		writerThread = new Thread(writerTask);
    		// A daemon thread does not keep the JVM alive, so queued messages may be lost at exit
    		// unless release waits for the writer.
    		writerThread.setDaemon(true);
    		writerThread.start();
    	}
	}
	
	/**
	 * Force a wake to the writer.
	 */
	private static void wake(Object o) {
		// The caller must hold the lock on o, or notifyAll throws IllegalMonitorStateException.
		o.notifyAll();
	}
}
