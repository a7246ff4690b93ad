package LanneTro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects entries grouped by an integer key. Within a group each
 * row and column position holds at most one entry.
 */
public class ItemIndex extends HashMap<Integer, HashMap<Integer, QueryContext>> {

  public void addEntry(int rowIdx, QueryContext elem) {

    // offset the column by decent amount, so we will be able to store two dimensional index in one.
    int place = elem.getRow() + (elem.getColumn() * 10000000);
    if(containsKey(rowIdx)){
      HashMap<Integer, QueryContext> rowMap = (HashMap<Integer, QueryContext>) get(rowIdx);
      if(rowMap.containsKey(place)){
        // The first entry at a position is kept and later duplicates are dropped.
        return;
      } else {
        rowMap.put(place, elem);
      }
    } else {
      HashMap<Integer, QueryContext> rowMap = new HashMap<Integer, QueryContext>();
      rowMap.put(place, elem);
      put(rowIdx, rowMap);
    }

  }

  public List<QueryContext> getAllEntries(){
    // Entries come out in hash order, not by row or column.
    List<QueryContext> resultSet = new ArrayList<QueryContext>();
    for(HashMap<Integer, QueryContext> item : values()){
      for(QueryContext qc : item.values()){
        resultSet.add(qc);
      }
    }
    return resultSet;
  }

}
