package GardeZa;

class Slot {
  public int mode;
  public int count;
  public int limit;

  /** A slot of mode 0, with limit 1. */
  public Slot() {
    this(0);
  }

  /**
   * limit is 3 when mode is 1 and 1 for every other mode.
   */
  public Slot(int mode) {
    this.mode = 0;
    this.count = 0;
    this.limit = 1;
    this.mode = mode;
    if (mode == 1) {
      this.limit = 3;
    }
  }
}
