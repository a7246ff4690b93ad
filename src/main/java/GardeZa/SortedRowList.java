/*
 * List of result rows that, when given ordering columns, sends rows to a HashSorter instead of
 * storing them itself. HashSorter groups rows into buckets keyed by the hash of their converted
 * key values. A probe row then selects the bucket whose key has the same hash. Callers add rows
 * with addRowWithinLimit until it returns false, pass a probe to insertRow, then call nextRow
 * until it returns null. With no sorter, rows are read back in insertion order.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class SortedRowList extends ArrayList<NodeList2> {
	/**
	 * Read position used only without a sorter; nextRow advances it and insertRow sets it back to
	 * 0.
	 */
	private int cursor = 0;
	/**
	 * Row count at which addRowWithinLimit starts returning false; defaults to 1.
	 */
	private int limit = 1;
	/**
	 * Null when no ordering columns were given; every method then falls back to the inherited
	 * list.
	 */
	private ResultBuffer sorter = null;
	public SortedRowList(TreeMap<TreeNode,FlaggedList> orderSpec, Column[] naiveTypes, Column[] colTypes) throws Exception {
		super();
		if (orderSpec!=null && orderSpec.size()>0)
			sorter = new HashSorter(orderSpec,naiveTypes,colTypes);
	}
	
	/**
	 * With a sorter, the row goes to removeRow, which in HashSorter selects and rewinds the bucket
	 * matching the row. The cursor reset matters only without a sorter.
	 */
	public void insertRow(NodeList2 row) throws Exception {
		if (sorter!=null)
			sorter.removeRow(row);
		cursor=0;
	}
	
	/**
	 * Without a sorter, two stored rows are returned at cursor 0 and 1, and the next call, with
	 * cursor at 2, gives null.
	 */
	public NodeList2 nextRow() {
		if (sorter!=null)
			return sorter.getRow();
		else if (cursor+1>size())
			return null;
		else
			return get(cursor++);
	}
	
	/**
	 * A null row is ignored and returns false. Otherwise the result is true while the count after
	 * adding stays below limit, so with the default limit of 1 the first add already returns
	 * false.
	 */
	public boolean addRowWithinLimit(NodeList2 row) throws Exception {
		if (row==null)
			return false;
		if (sorter!=null) {
			sorter.addRow(row);
			return sorter.size3()<limit;
		} else {
			super.add(row);
			return size()<limit;
		}
	}

	/**
	 * Zero or negative limits are ignored, keeping the previous limit.
	 */
	public void setLimit(int limit) {
		if (limit>0)
			this.limit = limit;	
	}

	/**
	 * Unlike size(), which counts only the inherited list, this reports the sorter's count when a
	 * sorter exists.
	 */
	public int count() {
		if (sorter!=null)
			return sorter.size3();
		else
			return super.size();
	}
	
	@Override
	public void clear() {
		// Both stores are emptied, since rows may sit in either.
		if (sorter!=null)
			sorter.clear2();
		super.clear();
	}
	
	// =========================================================================================================
	//	Private classes

	private class TreeSorter extends TreeMap<ByteChunkBuffer,NodeList2> implements ResultBuffer {
		/**
		 * Sort columns in the map's key order, which sets the order of key parts and so their
		 * precedence in comparisons.
		 */
		private List<TreeNode> columns;
		private TreeMap<TreeNode,FlaggedList> columnMap;
		/**
		 * first and last bracket the current probe; current walks the next links between them.
		 */
		private ByteChunkBuffer first;
		private ByteChunkBuffer last;
		private ByteChunkBuffer current;

		public TreeSorter(TreeMap<TreeNode,FlaggedList> cols) {
			// Keys are ordered by compareKey, so keys that compare equal are one map entry.
			super(new KeyComparator());
			List<TreeNode> colList = new ArrayList<TreeNode>();
			for (TreeNode key : cols.keySet())
				colList.add(key);
			columns = colList;
			columnMap = cols;
		}
		
		/**
		 * Both bounds hold, for each column, the first listed expression evaluated against src; a
		 * column with no expressions adds a null part to both. The bounds differ only in the size
		 * given to SortKey.
		 */
		private void computeBounds(NodeList2 src) throws Exception {
			ByteChunkBuffer min = new SortKey(0);
			ByteChunkBuffer max = new SortKey(Integer.MAX_VALUE);
			for (TreeNode colNode : columns) {
				List<JoinKey> colList = columnMap.get(colNode);
				ValueResult minValue = null;
				ValueResult maxValue = null;
				Iterator<JoinKey> iter = colList.iterator();
				if (iter.hasNext()) {
					minValue = iter.next().evaluate(src);
					maxValue = minValue;
				}
				min.addNode(minValue);
				max.addNode(maxValue);
			}
			this.first = min;
			this.last = max;
		}
		
		private ByteChunkBuffer buildKey(NodeList2 src) throws Exception {
			// One part per sort column, each evaluated against the row, sized with the row's
			// count.
			ByteChunkBuffer key = new SortKey(src.getCount());
			for (TreeNode colNode : columns)
				key.addNode(colNode.evaluate(src));
			return key;
		}
		
		@Override
		public void addRow(NodeList2 src) throws Exception {
			// Besides the map entry, each key is threaded into a singly linked chain: after its
			// next-lower key, or in front of its next-higher key when it is the new smallest.
			ByteChunkBuffer newKey = buildKey(src);
			// Link in after the row with the next lower key.
			ByteChunkBuffer prev = lowerKey(newKey);
			if (prev != null) {
				ByteChunkBuffer tmp = prev.getNext();
				prev.setNext(newKey);
				newKey.setNext(tmp);
			} else {
				// Or before the row with the next highest key.
				ByteChunkBuffer next = higherKey(newKey);
				newKey.setNext(next);
			}
			super.put(newKey,src);
		}
		
		@Override
		public void removeRow(NodeList2 src) throws Exception {
			// Does nothing when the map is empty. Otherwise the low bound is linked to the first
			// stored key at or above it, the high bound ends the chain, and current starts at the
			// low bound.
			if (size()==0)
				return;
			computeBounds(src);
			ByteChunkBuffer first_child = ceilingKey(first);
			// Splice it into a linked list.
			first.setNext(first_child);
			last.setNext(null);
			current=first;
		}
		
		@Override
		public NodeList2 getRow() {
			if (current==null) 
				return null;
			// Advancing before reading means the low bound itself is never returned. Reading stops
			// at the chain's end or at the first key at or above the high bound, and stays stopped
			// until the next removeRow.
			current = current.getNext();
			if (current==null)
				return null;
			if (current.compareKey(last)>=0) {
				current=null;
				return null;
			}
			return super.get(current);
		}
		
		@Override
		public void clear2() {
			// Unlinks every key before clearing so no chain outlives the map.
			Iterator<ByteChunkBuffer> keys = keySet().iterator();
			while (keys.hasNext()) {
				ByteChunkBuffer key = keys.next();
				key.setNext(null);
			}
			super.clear();
		}
	
		@Override
		public int size3() {
			return super.size();
		}

	}

	private class HashSorter extends Hashtable<Integer,RowGroup> implements ResultBuffer {
		private List<TreeNode> columns;
		private TreeMap<TreeNode,FlaggedList> columnMap;
		private RowGroup currentBucket;
		/**
		 * Counts rows, not buckets, since each map entry can hold many rows.
		 */
		private int size = 0;
		/**
		 * Type code and modifier per key part, filled once by init. buildMinBucket converts to the
		 * types buildMaxBucket produced in init, and buildMaxBucket converts to the types
		 * buildMinBucket produced.
		 */
		private int[] naiveHash;
		private int[] colHash;
		private int[] naiveVal;
		private int[] colVal;
		
		public HashSorter(TreeMap<TreeNode,FlaggedList> cols,Column[] naiveTypes,Column[] colTypes) throws Exception {
			super();
			List<TreeNode> colList = new ArrayList<TreeNode>();
			for (TreeNode key : cols.keySet())
				colList.add(key);
			columns = colList;
			columnMap = cols;
			init(naiveTypes,colTypes);
		}
		
		/**
		 * Runs both key builders once, before the conversion arrays exist, on placeholder rows
		 * built from the column types, so the raw result types are recorded.
		 */
		private void init(Column[] naiveTypes,Column[] colTypes) throws Exception {
			RowGroup colBucket;
			RowGroup naiveBucket;
			NodeList2 naiveRow;
			NodeList2 colRow;
			
			naiveRow = buildRowFor(colTypes);
			colRow = buildRowFor(naiveTypes);
			
			naiveBucket = buildMinBucket(naiveRow);
			colBucket = buildMaxBucket(colRow);

			// The builders must give the same number of parts; a column with no listed expressions
			// is skipped by buildMinBucket but not by buildMaxBucket, which fails this check.
			Check2.assertTrue(naiveBucket.size()==colBucket.size());
			
			int nKeys = naiveBucket.size();
			naiveHash = new int[nKeys];
			colHash = new int[nKeys];
			naiveVal = new int[nKeys];
			colVal = new int[nKeys];
			for (int n=0; n<nKeys; n++) {
				ValueResult val1 = naiveBucket.getNode(n);
				naiveVal[n] = val1.getTypeCode();
				colVal[n] = val1.getTypeModifier();
				ValueResult val2 = colBucket.getNode(n);
				naiveHash[n] = val2.getTypeCode();
				colHash[n] = val2.getTypeModifier();
			} 
		}
		
		private NodeList2 buildRowFor(Column[] types) {
			// Size-0 row holding one placeholder value per column, made from its SQL type.
			NodeList2 row = new RowId2(0);
			for (Column type : types)
				row.addNode(DataValue.fromSqlType(type.getSqlType()));
			return row;
		}
		
		private RowGroup buildMinBucket(NodeList2 src) throws Exception {
			// i counts only columns that produced a value, so it stays aligned with the arrays
			// filled in init.
			int i = 0;
			RowBucket bucket = new RowBucket(0);
			for (TreeNode colNode : columns) {
				List<JoinKey> colList = columnMap.get(colNode);
				Iterator<JoinKey> iter = colList.iterator();
				if (iter.hasNext()) {
					ValueResult val = iter.next().evaluate(src);
					if (naiveHash!=null) {
						val = DataValue.convert(val,naiveHash[i],colHash[i]);
						i++;
					}
					bucket.addValue(val);
				}
			}
			return bucket;
		}
		
		private RowGroup buildMaxBucket(NodeList2 src) throws Exception {
			int i=0;
			RowBucket bucket = new RowBucket(0);
			for (TreeNode colNode : columns) {
				// Evaluates the column expression itself, rather than the first listed expression
				// used by buildMinBucket.
				ValueResult val = colNode.evaluate(src);
				if (naiveVal!=null) {
					val = DataValue.convert(val,naiveVal[i],colVal[i]);
					i++;
				}
				bucket.addValue(val);
			}
			return bucket;
		}
		
		@Override
		public void addRow(NodeList2 src) throws Exception {
			// Rows are grouped by the key's hashCode. A new hash stores this key as its bucket; an
			// existing hash reuses the stored bucket and discards this key.
			RowGroup bucket = buildMaxBucket(src);
			int hc = bucket.hashCode();
			if (!containsKey(hc))
				super.put(hc,bucket);
			else
				bucket = get(hc);
			bucket.addRow(src);
			size++;
		}
		
		@Override
		public void removeRow(NodeList2 src) throws Exception {
			// Does nothing when no rows are stored. Otherwise it selects and rewinds the bucket
			// with the probe's hash, or selects none.
			if (size3()==0)
				return;
			RowGroup bucket = buildMinBucket(src);
			int hc = bucket.hashCode();		
			if (containsKey(hc)) {
				currentBucket = get(hc);
				currentBucket.rewind();
			} else
				currentBucket = null;
		}
		
		@Override
		public NodeList2 getRow() {
			if (currentBucket==null)
				return null;
			// Null when no bucket is selected or the bucket is exhausted.
			return currentBucket.nextRow();
		}
		
		@Override
		public void clear2() {
			// Empties each bucket's rows, then drops the buckets and zeroes the count.
			Iterator<RowGroup> buckets = values().iterator();
			while (buckets.hasNext()) {
				RowGroup bucket = buckets.next();
				bucket.clear();
			}
			super.clear();
			size = 0;
		}
	
		@Override
		public int size3() {
			return size;
		}
		
		/**
		 * Returns false when, for any part, one side is DECIMAL and the other is DECIMAL, STRING,
		 * DOUBLE or FLOAT. It returns true otherwise, including when there are no parts.
		 */
		public boolean isOrderable() {
			for (int n=0; n<naiveHash.length; n++) {
		if (naiveHash[n]==DataValue.TypeTag.DECIMAL.index()) {
			int t = naiveVal[n];
			if (t==DataValue.TypeTag.DECIMAL.index()||
				t==DataValue.TypeTag.STRING.index() ||
				t==DataValue.TypeTag.DOUBLE.index() ||
				t==DataValue.TypeTag.FLOAT.index() )
			return false; 			
		}				
		if (naiveVal[n]==DataValue.TypeTag.DECIMAL.index()) {
			int t = naiveHash[n];
			if (t==DataValue.TypeTag.DECIMAL.index()||
				t==DataValue.TypeTag.STRING.index() ||
				t==DataValue.TypeTag.DOUBLE.index() ||
				t==DataValue.TypeTag.FLOAT.index() )
			return false; 			
		}				
	}			
	return true;
}
}

	private class KeyComparator implements Comparator<ByteChunkBuffer> {
		@Override
		public int compare(ByteChunkBuffer k1, ByteChunkBuffer k2) {
			// Delegates to compareKey, which decides both order and which keys the TreeMap treats
			// as the same entry.
			return k1.compareKey(k2);
		}
	}
	
	private class SortKey extends RowId2 implements ByteChunkBuffer {
		private ByteChunkBuffer next;
		
		public SortKey(int size) {
			super(size);
		}
		
		@Override
		public int compareKey(ByteChunkBuffer bucket) {
			// A null argument sorts this key above it. Otherwise parts are compared in order and
			// the first non-zero result wins. When all of this key's parts match, counts decide:
			// counts 3 and 5 give -2.
			if (bucket==null)
				return Integer.MAX_VALUE;
			if (this==bucket)
				return 0;
			int n=0;
			Iterator<ValueResult> iter = iterator();
			while (iter.hasNext()) {
				ValueResult val1=iter.next();
				int result = val1.compareValue(bucket.getNode(n));
				if (result!=0)
					return result;
				n++;
			}
			return getCount()-bucket.getCount();
		}
		
		@Override
		public ByteChunkBuffer getNext() {
			return next;
		}
		
		@Override
		public void setNext(ByteChunkBuffer bucket) {
			next = bucket;
		}
	}
	
	/**
	 * Holds a key's values as its nodes plus the rows stored under that key. rewind must run
	 * before reading so that nextRow starts at index 0.
	 */
	private class RowBucket extends RowId2 implements RowGroup {
		private List<NodeList2> rows = new ArrayList<NodeList2>();
		private int position;
		
		public RowBucket(int size) {
			super(size);
		}
		
		@Override
		public void rewind() {
			position = -1;
		}
		
		@Override
		public NodeList2 nextRow() {
			position++;
			if (position<rows.size())
				return rows.get(position);
			else
				return null;
		}
		
		@Override
		public void addRow(NodeList2 rec) {
			rows.add(rec);
		}
		
		public void addValue(ValueResult val) {
			super.addNode(val);
		}
		
		@Override
		public int hashCode() {
			// HashSorter uses this value as the bucket's map key.
			return super.hashCode();
		}
	}
}
