package LanneTro;

import java.util.ArrayList;

/**
 * The rows of one layer entry, with a flag that starts set; merging an unflagged list into it
 * clears the flag.
 */
public class FlaggedList extends ArrayList<RowDescriptor> {
  private boolean flagged = true;

  public boolean isFlagged() {
    return flagged;
  }

  public void clearFlag() {
    flagged = false;
  }
}
