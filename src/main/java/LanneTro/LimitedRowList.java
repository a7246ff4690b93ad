/*
 * Keeps a capped set of rows and replays the ones that match a probe row. With no conditions the
 * rows sit in the list itself, and next walks them in insertion order. With conditions, a
 * HashIndex holds the rows instead, grouping each added row by the hash of its condition column
 * values. Callers use addRow for each candidate, then load with a probe row, then next until it
 * returns null; clear empties both list and index. TreeIndex, SortKey and KeyComparator form a
 * sorted variant that links keys in order and scans the range between two bound keys.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class LimitedRowList extends ArrayList<Context2> {
	/**
	 * Position of the next list row handed out by next when there is no index; load sets it back
	 * to 0.
	 */
	private int cursor = 0;
	/**
	 * Cap checked by addRow; with the default of 1 the first added row already reports the set as
	 * full.
	 */
	private int limit  = 1;

	/**
	 * Null unless the constructor received non-empty conditions; when set, rows live here and not
	 * in the list.
	 */
	private RecordProcessor index = null;

	public LimitedRowList(TreeMap<ConnectionHandle2, ColumnType> conds,
			ColumnInfo2[] qcols, ColumnInfo2[] tcols) throws Exception {
		super();
		if (conds != null && conds.size() > 0) {
			index = new HashIndex(conds, qcols, tcols);
		}

	}

	public void load(Context2 q) throws Exception {
		if (index != null) {
			// Probes the index with q so that later next calls return rows from the matching
			// group.
			index.save(q);
		}
		cursor = 0;
	}

	public Context2 next() {
		if (index != null) {
			return index.getCurrent();
		}
		// Example with two rows: cursor 0 and 1 return get(0) and get(1); at cursor 2, idx is 3,
		// which exceeds the size, so null is returned and cursor stays put.
		int idx = cursor + 1;
		if (idx > this.size()) {
			return null;
		}
		return this.get(cursor++);
	}

	public boolean addRow(Context2 q) throws Exception {
		// Returns true while more rows may be added; a null row is ignored and reports false. With
		// limit 3, three adds return true, true, false.
		if (q == null) {
			return false;
		}
		if (index != null) {
			// Indexed rows never reach the list, so size() stays 0 and count reads the index size.
			index.load(q);
			return index.getSize() < this.limit;
		}
		add(q);
		return this.size() < this.limit;
	}

	public void setLimit(int limit1) {
		// Zero or negative values are ignored, keeping the previous limit.
		if (limit1 > 0) {
			this.limit = limit1;
		}
	}

	public int count() {
		return index != null ?
				index.getSize() : this.size();
	}

	@Override
	public void clear() {
		// The index is emptied before the list so both storage modes start empty.
		if (index != null) {
			index.reset();
		}
		super.clear();
	}

	/**
	 * In-memory index sorted on the full key; each key links to its successor.
	 */
	private class TreeIndex extends TreeMap<Key, Context2> implements RecordProcessor {

		/**
		 * Head sentinel built by computeBounds; save points it at the first stored key at or above
		 * it, and cursor starts on it.
		 */
		private Key low;
		/**
		 * Upper bound; getCurrent stops at the first key that compares at or above it.
		 */
		private Key high;
		private Key cursor;
		private java.util.List<ConnectionHandle2> cols;
		private TreeMap<ConnectionHandle2, ColumnType> cons;

		public TreeIndex(TreeMap<ConnectionHandle2, ColumnType> conds) {
			super(new KeyComparator());
			java.util.List<ConnectionHandle2> tmp = new ArrayList<ConnectionHandle2>();
			for (ConnectionHandle2 ch : conds.keySet()) {
				tmp.add(ch);
			}
			cols = tmp;
			cons = conds;
		}

		/**
		 * For each column, the first operator in its condition list is resolved against the probe
		 * row and appended to both keys. The two bounds therefore carry equal values and differ
		 * only in the 0 and Integer.MAX_VALUE given to their constructors. A column with an empty
		 * list appends null.
		 */
		private void computeBounds(Context2 doubleton) throws Exception {
			Key low = new SortKey(0);
			Key high = new SortKey(Integer.MAX_VALUE);
			for (ConnectionHandle2 ch : cols) {
				java.util.List ops = cons.get(ch);
				Operator l = null;
				Operator h = null;

				for (Iterator gops = ops.iterator(); gops.hasNext();) {
					TreeNode3 n  = (TreeNode3) gops.next();
					l = (Operator) n.resolve(doubleton);
					h = l;
					break;
				}


				low.append(l);
				high.append(h);
			}
			this.low = low;
			this.high = high;
		}

		private Key buildKey(Context2 q) throws Exception {
			// The key holds the row's checksum followed by its column values in cols order.
			Key kv = new SortKey(q.getChecksum());
			for (ConnectionHandle2 ch : cols) {
				Operator g = (Operator) ch.resolve(q);
				kv.append(g);
			}
			return kv;
		}

		@Override
		public void load(Context2 q) throws Exception {
			Key kv = buildKey(q);

			// Splices kv into the chain after its strict predecessor; with no predecessor, kv
			// links to the next higher key, which may be null.
			Key refPred = lowerKey(kv);
			if (refPred != null) {
				Key tmp = refPred.getNext();
				refPred.setNext(kv);
				kv.setNext(tmp);
			} else {
				Key refSuc = higherKey(kv);
				kv.setNext(refSuc);
			}
			// The put comes after the lookups so lowerKey and higherKey cannot return kv itself.
			super.put(kv, q);
		}

		@Override
		public void save(Context2 q) throws Exception {
			// An empty index leaves cursor unchanged.
			if (this.size() == 0) return;
			computeBounds(q);

			Key lop = ceilingKey(this.low);

			this.low.setNext(lop);
			this.high.setNext(null);
			this.cursor = this.low;

		}

		@Override
		public Context2 getCurrent() {
			// Once the range is exhausted, cursor stays null and every later call returns null.
			if (cursor ==null) return null;
			cursor = cursor.getNext();
			if (cursor == null) {
				return null;
			}
			if (cursor.compareTo(high) >= 0) {
				cursor = null;
				return null;
			}
			return this.get(cursor);
		}

		@Override
		public void reset() {
			// Chain links are cut before the map is cleared so no key keeps referring to removed
			// keys.
			for (Iterator gi = this.keySet().iterator(); gi.hasNext();) {
				Key kv = (Key)gi.next();
				kv.setNext(null);
			}
			super.clear();
		}

		@Override
		public int getSize() {
			return this.size();
		}

	}

	/**
	 * Maps a bucket's hashCode to a stored RowBucket. load builds a bucket from a row's column
	 * values and appends the row to the stored bucket with that hash. save builds a bucket from
	 * the probe's condition operators and selects the stored bucket with the same hash for
	 * getCurrent to walk.
	 */
	private class HashIndex extends Hashtable<Integer, TreeNode4> implements RecordProcessor {
		private java.util.List<ConnectionHandle2> cols;
		private TreeMap<ConnectionHandle2, ColumnType> cons;

		private TreeNode4 current;
		/**
		 * Counts loaded rows, not buckets.
		 */
		private int size = 0;

		/**
		 * Per-position type index and kind filled by init: bucketFromColumns converts to the query
		 * arrays, and bucketFromRow converts to the table arrays.
		 */
		private int[]  queryTypes;
		private int[]  queryKinds;
		private int[]  tableTypes;
		private int[]  tableKinds;


		public HashIndex(TreeMap<ConnectionHandle2, ColumnType> conds,
				ColumnInfo2[] qcols, ColumnInfo2[] tcols) throws Exception {
			super();
			java.util.List<ConnectionHandle2> tmp = new ArrayList<ConnectionHandle2>();
			for (ConnectionHandle2 ch : conds.keySet()) {
				tmp.add(ch);
			}
			cols = tmp;
			cons = conds;

			// init runs while the type arrays are still null, so both bucket builders skip
			// conversion on the sample rows.
			init(qcols, tcols);

		}

		private void init(ColumnInfo2[] qcols, ColumnInfo2[] tcols) throws Exception {
			Context2 row = buildRow(tcols);	  //row type
			Context2 q = buildRow(qcols);	  //q type
			TreeNode4 tableBucket = bucketFromColumns(row); //relation type
			TreeNode4 queryBucket = bucketFromRow(q); //q cols

			// Both sides must yield one value per position, since the arrays are indexed in
			// parallel.
			AssertUtil.check(tableBucket.size() == queryBucket.size());
			int count = tableBucket.size();

			this.queryTypes    = new int[count];
			this.queryKinds  = new int[count];

			this.tableTypes    = new int[count];
			this.tableKinds  = new int[count];

			for (int i = 0; i < count; i++) {
				Operator value = (Operator) tableBucket.valueAt(i);
				this.tableTypes[i] = value.getTypeIndex();
				this.tableKinds[i] = value.getKind();

				value = (Operator) queryBucket.valueAt(i);
				this.queryTypes[i] = value.getTypeIndex();
				this.queryKinds[i] = value.getKind();
			}

		}

		private Context2 buildRow(ColumnInfo2[] ccols) {
			final Context2 g = new ValueList(0);
			for (ColumnInfo2 ch : ccols) {
				g.append(TypedValue2.fromSqlType(ch.getSqlType()));
			}
			return g;
		}


		/**
		 * Only the first operator of each column's condition list is used; a column with an empty
		 * list adds nothing and does not advance idx.
		 */
		private TreeNode4 bucketFromColumns(Context2 q) throws Exception {
			final RowBucket kv = new RowBucket(0);
			int idx = 0;
			for (ConnectionHandle2 ch : cols) {
				java.util.List ops = cons.get(ch);
				for (Iterator gops = ops.iterator(); gops.hasNext();) {
					TreeNode3 n  = (TreeNode3) gops.next();
					Operator l = (Operator) n.resolve(q);
					if (queryTypes != null) {
						l = TypedValue2.convertTo(l, queryTypes[idx], this.queryKinds[idx++]);
					}
					kv.addValue(l);
					break;
				}
			}
			return kv;
		}


		private TreeNode4 bucketFromRow(Context2 q) throws Exception {
			final RowBucket kv = new RowBucket(0);
			int idx = 0;
			for (ConnectionHandle2 ch : cols) {
				Operator l = (Operator) ch.resolve(q);
				if (tableTypes != null) {
					l = TypedValue2.convertTo(l, tableTypes[idx], this.tableKinds[idx++]);
				}
				kv.addValue(l);
			}
			return kv;
		}


		@Override
		public void load(Context2 node) throws Exception {
			TreeNode4 qpath = bucketFromRow(node);

			// Rows are grouped by hash code alone: a later row whose bucket has an already stored
			// hash is appended to that stored bucket, and its own bucket is dropped.
			int bucket  = qpath.hashCode();
			TreeNode4 cg  = null;
			if (!this.containsKey(bucket)) {
				super.put(bucket, qpath);
				cg  = qpath;
			} else {
				cg = super.get(bucket);
			}
			cg.setParent(node);

			this.size++;
		}

		@Override
		public void save(Context2 q) throws Exception {
			if (getSize() == 0) {
				return ;
			}
			//we're building key from q to retrieve
			TreeNode4  uk = bucketFromColumns(q);
			int bid = uk.hashCode();
			// rewind restarts the bucket's row walk; with no match, current becomes null and
			// getCurrent returns null.
			if (this.containsKey(bid)) {
				this.current = get(bid);
				this.current.rewind();
			} else {
				this.current = null;
			}
		}

		@Override
		public Context2 getCurrent() {
			if (current == null) return null;
			// Each call yields the bucket's next row, or null once all have been returned.
			return current.getParent();
		}

		@Override
		public void reset() {
			for (Iterator gi = this.values().iterator(); gi.hasNext();) {
				// Each bucket is cleared before the table itself.
				TreeNode4 bc = (TreeNode4) gi.next();
				bc.clear();
			}
			this.clear();
			size = 0;

		}

		@Override
		public int getSize() {
			return this.size;
		}

		public boolean matches() {
			// Returns false as soon as either side of a column is BIG_DECIMAL and the other side is
			// BIG_DECIMAL, STRING, DOUBLE or FLOAT.
			for (int i = 0; i < queryTypes.length; i++) {
				if (queryTypes[i] == TypedValue2.TypeTag.BIG_DECIMAL.getOrdinal()) {
					int typ = tableTypes[i];
					if (typ == TypedValue2.TypeTag.BIG_DECIMAL.getOrdinal()
							|| typ == TypedValue2.TypeTag.STRING.getOrdinal()
							|| typ == TypedValue2.TypeTag.DOUBLE.getOrdinal()
							|| typ == TypedValue2.TypeTag.FLOAT.getOrdinal()) {
						return false;
					}
				}

				// Same check with roles swapped: for example, a table BIG_DECIMAL against a query
				// STRING also returns false.
				if (tableTypes[i] == TypedValue2.TypeTag.BIG_DECIMAL.getOrdinal()) {
					int typ = queryTypes[i];
					if (typ == TypedValue2.TypeTag.BIG_DECIMAL.getOrdinal()
							|| typ == TypedValue2.TypeTag.STRING.getOrdinal()
							|| typ == TypedValue2.TypeTag.DOUBLE.getOrdinal()
							|| typ == TypedValue2.TypeTag.FLOAT.getOrdinal()) {
						return false;
					}
				}
			}

			return true;
		}
	}

	/**
	 * A ValueList of key values plus a next link, used to chain keys in sorted order.
	 */
	private class SortKey extends ValueList implements Key {
		private Key next;

		public SortKey(int coreHoist) {
			super(coreHoist);
		}

		@Override
		public int compareTo(Key o) {

			if (o == null) {
				// Any key ranks above a null one.
				return Integer.MAX_VALUE;
			}
			if (this == o) {
				return 0;
			}

			// Values are compared position by position with compareTo3, and the first non-zero
			// result decides. For example, (5, a) against (5, b) is settled at position 1; fully
			// equal values fall back to the getRowNumber difference.
			int i = 0;
			for (Value starts : this) {
				Operator du = o.valueAt(i);
				int mid = ((Operator) starts).compareTo3(du);

				if (mid  != 0) {
					return mid;
				}
				i++;
			}
			return this.getRowNumber() - o.getRowNumber();
		}

		@Override
		public Key getNext() {
			return next;
		}

		@Override
		public void setNext(Key next) {
			this.next = next;
		}

		@Override
		public Operator valueAt(int index) {
			return (Operator) super.valueAt(index);
		}

		@Override
		public void append(Operator value) {
			super.append(value);
		}

	}

	private class KeyComparator implements Comparator<Key> {

		@Override
		public int compare(Key o1, Key o2) {
			// TreeMap ordering is delegated entirely to Key.compareTo.
			return o1.compareTo(o2);
		}
	}


	/**
	 * Holds a key's values plus the rows that were filed under it.
	 */
	private class RowBucket extends ValueList implements TreeNode4 {
		private java.util.List<Context2> docs = new ArrayList<Context2>();
		/**
		 * Index of the row last returned by getParent.
		 */
		private int idx;

		public RowBucket(int coreHoist) {
			super(coreHoist);
		}

		@Override
		public void rewind() {
			// Set to -1 so the next getParent returns docs[0].
			idx = -1;
		}

		@Override
		public Context2 getParent() {
			// With two rows after rewind, calls return docs[0], docs[1], then null; without a
			// rewind idx starts at 0, so the first call returns docs[1].
			idx++;
			if (idx < docs.size()) {
				return docs.get(idx);
			}
			return null;
		}

		@Override
		public void setParent(Context2 node) {
			docs.add(node);
		}

		public void addValue(Operator l) {
			append(l);
		}

		@Override
		public int hashCode() {
			// HashIndex keys its table on this value, which comes from ValueList.
			return super.hashCode();
		}

	}
}
