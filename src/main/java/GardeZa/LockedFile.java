package GardeZa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class LockedFile {

    private static Object lockMonitor = new Object();

    private String path;
    private RandomAccessFile file = null;
    private FileChannel channel = null;
    private FileLock fileLock = null;

    private Lock readLock = null;
    private Lock writeLock = null;

    private int lockCount = 0;

    private ApiException2 error;

    public ApiException2 getError() {
        return error;
    }

    public LockedFile(String fileName) {

        File f = new File(fileName);
        String basePath = f.getParent();

        if (basePath == null) {
            path = StringUtil2.combinePath(getTempDirectory(),
                                                fileName);
        } else { // Assume the path is a full path
            path = fileName;
        }

        try {
            file = new RandomAccessFile(path, "rw");
            channel = file.getChannel();
        } catch (FileNotFoundException e) {
            error = new XmlWriterException(StringUtil2.exceptionMessage(e));
        }

        ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
    }

    public void acquireReadLock() throws ApiException2 {
        readLock.lock();
        synchronized (lockMonitor) {
            lockCount++;
            if (fileLock == null || !fileLock.isValid() || !fileLock.isShared()) {
                try {
                    if (channel != null)
                        fileLock = channel.lock(0, Long.MAX_VALUE, true);
                } catch (IOException e) {
                    lockCount--;
                    readLock.unlock();
                    throw new XmlWriterException(e);
                }
            }
        }
        return;
    }

    public void releaseReadLock() throws ApiException2 {
        synchronized (lockMonitor) {
            readLock.unlock();
            lockCount--;
            if (lockCount <= 0) {
                if (fileLock != null) {
                    try {
                        fileLock.release();
                    } catch (IOException e) {
                        throw new XmlWriterException(e);
                    }
                    fileLock = null;
                }
                lockCount = 0;
            }
        }
        return;
    }

    public void acquireWriteLock() throws ApiException2 {
        writeLock.lock();
        synchronized (lockMonitor) {
            try {
                if(channel!=null)
                    fileLock = channel.lock(0, Long.MAX_VALUE, false);
            } catch (IOException e) {
                writeLock.unlock();
                throw new XmlWriterException(e);
            }
        }
        return;
    }

    public void releaseWriteLock() throws ApiException2 {
        synchronized (lockMonitor) {
            writeLock.unlock();
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                    throw new XmlWriterException(e);
                }
                fileLock = null;
            }
        }
        return;
    }

    public RandomAccessFile getFile() {
        return file;
    }

    @Override
    protected void finalize() throws Throwable {
        if(channel != null)
            channel.close();
        if(file != null)
            file.close();
        super.finalize();
    }

    private static String getTempDirectory()
    {
        return System.getProperty("java.io.tmpdir");
    }
}
