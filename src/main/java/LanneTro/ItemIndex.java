package LanneTro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects entries grouped by an integer key. Within a group each
 * row and column position holds at most one entry.
 */
public class ItemIndex extends HashMap<Integer, HashMap<Integer, Context2>> {

  public void addEntry(int rowIdx, Context2 elem) {

    // offset the column by decent amount, so we will be able to store two dimensional index in one.
    int place = elem.getChecksum() + (elem.getDepth() * 10000000);
    if(containsKey(rowIdx)){
      HashMap<Integer, Context2> rowMap = get(rowIdx);
      if(rowMap.containsKey(place)){
        // The first entry at a position is kept and later duplicates are dropped.
        return;
      } else {
        rowMap.put(place, elem);
      }
    } else {
      HashMap<Integer, Context2> rowMap = new HashMap<Integer, Context2>();
      rowMap.put(place, elem);
      put(rowIdx, rowMap);
    }

  }

  public List<Context2> getAllEntries(){
    // Entries come out in hash order, not by row or column.
    List<Context2> resultSet = new ArrayList<Context2>();
    for(HashMap<Integer, Context2> item : values()){
      for(Context2 qc : item.values()){
        resultSet.add(qc);
      }
    }
    return resultSet;
  }

}
