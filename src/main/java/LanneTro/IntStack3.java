package LanneTro;

import java.util.Arrays;

/**
 * Implements a FIFO queue of integers
 *
 */
class IntStack3 {

  private int capacity = 128;

  private int[] items = null;

  private int size = 0;

  private int flags = 0;

  public ArchiveEntry2 handler;

  /**
   * constructor
   */
  IntStack3() {

    items = new int[capacity];
  }

  /**
   * adds a value
   *
   * @param value to add
   * @return 0 if successful; otherwise 1
   */
  public int enqueue(int value) {

    if (size < capacity) {
      items[size] = value;
      ++size;

      return 0;

    } else {
      return 1;
    }
  }

  /**
   * removes the head value if it equals the given value
   *
   * @param c expected head value
   * @return 0 if removed; otherwise 1
   */
  public int removeHead(int c) {

    if (size > 0) {

      // Removes the head only when it equals c, shifting every remaining item down one place.
      if (items[0] == c) {

        for (int i = 1; i < size; i++) {
          items[i - 1] = items[i];
        }

        --size;

        return 0;

      } else {
        return 1;
      }

    } else {
      return 1;
    }
  }

  /**
   * @return returns the next integer in the queue
   */
  int peek() {
    // Returns -1 when the queue is empty, so a stored -1 cannot be told apart from empty.
    return (size > 0) ? items[0] : -1;
  }

  /**
   * @return true if queue is full
   */
  boolean isFull() {
    return size == capacity;
  }

  /**
   * @return queue size
   */
  int size() {
    return size;
  }

  /**
   * @return current flags
   */
  int getFlags() {
    return flags;
  }

  /**
   * sets flags
   *
   * @param value value
   * @return always 0
   */
  int setFlags(int value) {
    flags = value;
    return 0;
  }

  /**
   * sets the capacity
   *
   * @param value value
   * @return always 0
   */
  int setCapacity(int value) {
    // Changes the limit, and grows the array when the new limit exceeds its current length.
    if (value > items.length) {
      items = Arrays.copyOf(items, value);
    }
    capacity = value;
    return 0;
  }

}
