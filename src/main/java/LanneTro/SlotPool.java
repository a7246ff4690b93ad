/*
 * Tracks a fixed number of busy or free slots under one lock. acquire waits on the lock in 20 ms
 * steps until some slot is free, then marks the lowest free index busy and returns it. release
 * frees a slot and wakes one waiter, and clearAll frees every slot without waking anyone.
 */
package LanneTro;

class SlotPool
{
  private Object lock = new Object();
  private boolean[] slots = null;
  
  public SlotPool(int count)
  {
    this.slots = new boolean[count];
  }
  
  public int acquire()
    throws FunctionException
  {
    int i = -1;
    int slot;
    synchronized (this.lock)
    {
      // Wait until a slot is released
      while (!isAvailable())
      {
        if (i < 0) {
          ThreadUtils.waitOn(this.lock, 20);
        }
      }
      slot = findAvailable();
      this.slots[slot] = true;
    }
    return slot;
  }
  
  public void release(int slot)
    throws FunctionException
  {
    synchronized (this.lock)
    {
      // Indexes wrap modulo the pool size, e.g. slot 5 in a pool of 4 frees slot 1; a negative
      // slot still throws.
      slot %= this.slots.length;
      this.slots[slot] = false;
      this.lock.notify();
    }
  }
  
  public void clearAll()
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.slots.length; i++) {
        this.slots[i] = false;
      }
    }
  }
  
  private int findAvailable()
  {
    int i = -1;
    for (int j = 0; j < this.slots.length; j++) {
      if (!this.slots[j])
      {
        i = j;
        break;
      }
    }
    return i;
  }
  
  private boolean isAvailable()
  {
    for (int i = 0; i < this.slots.length; i++) {
      if (!this.slots[i]) {
        return true;
      }
    }
    return false;
  }
}
