/*
 * Offers read/write locking in one of two modes chosen once at construction: FILE_MODE delegates
 * to a LockedFile on the given name with shared and exclusive locks, and any other mode value uses
 * an in-process ReentrantReadWriteLock. Read calls map to the shared or read lock and write calls
 * to the exclusive or write lock, while lock, unlock, begin and end are aliases for the write
 * pair. Each lock call must be balanced by the matching unlock.
 */
package LanneTro;

import java.io.RandomAccessFile;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DualModeLock
{
   public static final int MEMORY_MODE = 0;
   
   public static final int FILE_MODE = 1;
   
   private int        mode;
   private LockedFile fileLock;
   private Lock       readLock  = null;
   private Lock       writeLock = null;

   //---------------------------------------------------------------------------
   public DualModeLock()
   {
      // Memory mode needs no file name, so null is passed.
      this(MEMORY_MODE, null);
   }
   
   //---------------------------------------------------------------------------
   public DualModeLock(int mode, String fileName)
   {
      this.mode = mode;

      // Only the fields for the chosen mode are set; the others stay null.
      if (this.mode == FILE_MODE)
         this.fileLock = new LockedFile(fileName);
      else
      {
         ReadWriteLock rwLock = new ReentrantReadWriteLock();
         this.readLock  = rwLock.readLock();
         this.writeLock = rwLock.writeLock();
      }
   }

   //---------------------------------------------------------------------------
   public void lockRead() throws FunctionException
   {
      lockRead(1000);
   }

   //---------------------------------------------------------------------------
   public void lockRead(int timeout) throws FunctionException
   {
      if (this.mode == FILE_MODE)
         this.fileLock.lockShared();
      else
         this.readLock.lock();
   }

   //---------------------------------------------------------------------------
   public void unlockRead() throws FunctionException
   {
      // In memory mode, ReentrantReadWriteLock throws IllegalMonitorStateException when the
      // calling thread does not hold the lock.
      if (this.mode == FILE_MODE)
         this.fileLock.unlockShared();
      else
         this.readLock.unlock();
   }

   //---------------------------------------------------------------------------
   public void lockWrite() throws FunctionException
   {
      lockWrite(1000);
   }

   //---------------------------------------------------------------------------
   public void lockWrite(int timeout) throws FunctionException
   {
      if (this.mode == FILE_MODE)
         this.fileLock.lockExclusive();
      else
         this.writeLock.lock();
   }

   //---------------------------------------------------------------------------
   public void unlockWrite() throws FunctionException
   {
      if (this.mode == FILE_MODE)
         this.fileLock.unlockExclusive();
      else
         this.writeLock.unlock();
   }

   public void lock() throws FunctionException { lockWrite(); }

   public void unlock() throws FunctionException { unlockWrite(); }

   public void begin() throws FunctionException { lockWrite(); }

   public void end() throws FunctionException { unlockWrite(); }

   //---------------------------------------------------------------------------
   public FunctionException getFileState()
   {
      // Null in memory mode; in file mode, whatever error LockedFile reports.
      if ((this.mode == FILE_MODE) && (this.fileLock != null))
         return this.fileLock.getError();
      return null;
   }

   //---------------------------------------------------------------------------
   public RandomAccessFile getFile()
   {
      // The locked file is exposed only in file mode; memory mode returns null.
      if (this.mode == FILE_MODE)
         return this.fileLock.getFile();
      return null;
   }

} // DualModeLock
