package GardeZa;

class SlotPool {

  /** A lock object. */
  private Object lock = new Object();

  /** An array of slots. */
  private boolean[] slots = null;

  /** 
   * Ctor. 
   *
   * @param aTRUNC
   *          The number of slots.
   */
  public SlotPool(int aTRUNC) {
    slots = new boolean[aTRUNC];
  }

  /**
   * Get a slot.
   * 
   * @return the slot. 
   * @throws ApiException2 
   */
  public int acquire() throws ApiException2 {

    int slot = -1;

    synchronized (lock) {

      int count = -1;

      // Polls in 20 ms waits, also woken by release(); count stays -1, so the loop waits until a
      // slot frees.
      while (!hasFreeSlot()) {
        if (count < 0) {
          ThreadUtil.waitOn(lock, 20);
        }
      }

      // Runs under the same lock as the check, so the free slot found cannot be taken between the
      // check and the claim.
      slot = findFreeSlot();
      slots[slot] = true;

    }

    return slot;

  }

  /**
   * Release a slot.
   * 
   * @param aEncoder The slot to release.
   */
  public void release(int aEncoder) throws ApiException2 {

    synchronized (lock) {
      // The index is reduced modulo the pool size, so 5 in a pool of 4 releases slot 1.
      aEncoder = aEncoder % slots.length;
      slots[aEncoder] = false;
      // Wakes one waiter in acquire().
      lock.notify();
    }

  }

  /**
   * Releases all slots.
   */
  public void releaseAll() {

    synchronized (lock) {
      // Sets no notify, so waiters find the free slots only on their next 20 ms poll.
      for (int i = 0; i < slots.length; i++) {
        slots[i] = false;
      }
    }

  }

  /**
   * Returns an available slot number.
   * 
   * @return the slot number.
   */
  private int findFreeSlot() {

    int slot = -1;

    for (int i = 0; i < slots.length; i++) {
      if (!slots[i]) {
        slot = i;
        break;
      }
    }

    return slot;

  }

  /**
   * Indicates whether any slot is free.
   * 
   * @return True if a slot is free.
   */
  private boolean hasFreeSlot() {

    for (int i = 0; i < slots.length; i++) {
      if (!slots[i]) {
        return true;
      }
    }

    return false;

  }

}
