/*
 * Pairs an in-process read/write lock with an operating-system lock on a file opened read-write,
 * so both threads and processes are kept apart. Every shared or exclusive lock must be paired with
 * its matching unlock. A static monitor serialises the file-lock bookkeeping across all instances.
 */
package LanneTro;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class LockedFile {
	private static Object monitor = new Object();

	private String path;
	private RandomAccessFile file = null;
	private FileChannel channel = null;
	private FileLock fileLock = null;
	private Lock readLock = null;
	private Lock writeLock = null;
	private int holdCount = 0;
	private FunctionException error;

	public LockedFile(String path) {
		// A bare name with no parent directory is placed under the system temp directory.
		if (new File(path).getParent() == null) {
			this.path = StringUtil.combinePath(System.getProperty("java.io.tmpdir"), path);
		} else {
			this.path = path;
		}

		try {
			file = new RandomAccessFile(this.path, "rw");
			channel = this.file.getChannel();

		} catch (FileNotFoundException ex) {
			// An open failure is kept for getError instead of thrown; channel then stays null, and
			// locking uses only the in-process lock.
			error = new FunctionException("", StringUtil.getMessage(ex));
		}

		ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
		readLock = lock.readLock();
		writeLock = lock.writeLock();
	}

	public FunctionException getError() {
		return error;
	}

	public void lockShared() throws FunctionException {
		readLock.lock();

		synchronized (monitor) {
			// holdCount counts shared holders, so one shared file lock serves them all and only
			// the unlockShared that brings the count to zero releases it.
			++holdCount;
			if (fileLock != null && fileLock.isValid() && fileLock.isShared()) {
				return;
			}

			try {
				if (channel != null) {
					fileLock = channel.lock(0L, Long.MAX_VALUE, true);
				}
			} catch (IOException ex) {
				// Undoes the count and the read lock so a failed attempt leaves no hold behind.
				--holdCount;
				readLock.unlock();
				throw new WrappedException2(ex);
			}
		}
	}

	public void unlockShared() throws FunctionException {
		synchronized (monitor) {
			readLock.unlock();

			--holdCount;
			if (holdCount <= 0) {
				if (fileLock != null) {
					try {
						fileLock.release();
					} catch (IOException ex) {
						throw new WrappedException2(ex);
					}

					fileLock = null;
				}

				holdCount = 0;
			}
		}
	}

	public void lockExclusive() throws FunctionException {
		writeLock.lock();

		synchronized (monitor) {
			try {
				if (channel != null) {
					// Takes an exclusive lock over the whole range, from 0 to Long.MAX_VALUE.
					fileLock = channel.lock(0L, Long.MAX_VALUE, false);
				}
			} catch (IOException ex) {
				writeLock.unlock();
				throw new WrappedException2(ex);
			}
		}
	}

	public void unlockExclusive() throws FunctionException {
		synchronized (monitor) {
			writeLock.unlock();

			if (fileLock != null) {
				try {
					fileLock.release();
				} catch (IOException ex) {
					throw new WrappedException2(ex);
				}

				fileLock = null;
			}
		}
	}

	public RandomAccessFile getFile() {
		return file;
	}

	@Override
	protected void finalize() throws Throwable {
		if (channel != null) {
			channel.close();
		}

		if (file != null) {
			file.close();
		}

		super.finalize();
	}

	private static String tempDirectory() {
		return System.getProperty("java.io.tmpdir");
	}
}
