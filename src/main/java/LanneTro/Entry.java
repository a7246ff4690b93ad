package LanneTro;

/**
 * A range of legal sizes in bits: from the minimum to the maximum in steps of the step.
 */
public class Entry {
  private int minimum;
  private int maximum;
  private int step;

  public Entry(int minimum, int maximum, int step) {
    this.minimum = minimum;
    this.maximum = maximum;
    this.step = step;
  }

  public int getMinimum() {
    return minimum;
  }

  public int getMaximum() {
    return maximum;
  }

  public int getStep() {
    return step;
  }

  public int getMin() { return getMinimum(); }

  public int getMax() { return getMaximum(); }

  public int getMinSize() { return getMinimum(); }

  public int getMaxSize() { return getMaximum(); }

  public int getSkipSize() { return getStep(); }

  public int getStepSize() { return getStep(); }

  /** True when bits lies in the range on a step from the minimum. */
  public boolean covers(int bits) {
    return bits >= minimum && bits <= maximum && (step == 0 ? bits == minimum : (bits - minimum) % step == 0);
  }
}
