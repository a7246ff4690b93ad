/*
 * ArrayList of JoinKey with a changed flag that only the constructor sets; adding or removing
 * elements does not touch it.
 */
package GardeZa;

import java.util.ArrayList;

public class FlaggedList extends ArrayList<JoinKey> {
  // whether the list has been changed
  private boolean changed;
  
  
  public FlaggedList(boolean changed) {
    this.changed = changed;
  }
  
  
  public boolean getChanged() {
    return this.changed;
  }
  
  
  public void clearChanged() {
    this.changed = false;
  }
}
