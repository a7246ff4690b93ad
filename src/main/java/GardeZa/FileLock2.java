package GardeZa;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An exclusive lock held either in memory or on a locked file, so that tasks of several processes
 * (such as generating schema files) do not run at once.
 */
class FileLock2
{
   public static final int MEMORY_MODE = 0;

   public static final int FILE_MODE = 1;

   private int mode;
   private LockedFile fileLock;
   private Lock writeLock = null;

   public FileLock2(int mode, String fileName)
   {
      this.mode = mode;

      // Any mode other than FILE_MODE uses the in-memory lock.
      if (this.mode == FILE_MODE)
         this.fileLock = new LockedFile(fileName);
      else
         this.writeLock = new ReentrantReadWriteLock().writeLock();
   }

   /**
    * Every enter must pair with an exit.
    */
   public void enter() throws ApiException2
   {
      if (this.mode == FILE_MODE)
         this.fileLock.acquireWriteLock();
      else
         this.writeLock.lock();
   }

   public void exit() throws ApiException2
   {
      if (this.mode == FILE_MODE)
         this.fileLock.releaseWriteLock();
      else
         this.writeLock.unlock();
   }
}
