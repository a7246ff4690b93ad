package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class JsonMapperBase {

    /**
     * Ascending capacities; once twice the size is 401 or more, the doubled count is used
     * unchanged.
     */
    static int[] HASH_SIZES = {
	11,   23,   31,   43,   61,   83,   101,	
	127,  149,  163,  181,  211,  233,  251,
	271,  293,  313,  347,  373,  401
    };

    protected String encoding = "utf-8";
    protected boolean lowerCase = true;

    public Exception error;

    public void setEncoding(String _encoding) {
	encoding = _encoding;
    }

    public void checkError() throws ApiException2 {
	if (error != null) {
	    if (error instanceof ApiException2) {
		throw (ApiException2)error;
	    } else {
		throw new ApiException2("JSON parsing error.", StringUtil.getMessage(error));
	    }
	}
    }

    /**
     * Returns a '/'-separated path for the given argument name.
     * An index such as ArgumentName[x] is kept on the last part.
     */
    public static String normalizePath(String name) {
	return normalizePath(name, false);
    }
    /**
     * Example: "a:b\\c[ 1 ]" gives "/a:b/c[1]"; a prefix is stripped only per part, so "x:y" gives
     * "/y".
     */
    public  static String normalizePath(String name, boolean stripIndex) {
	if (name.length() <= 0)
	    return "";

	// replace windows-style path separators
	name = name.replaceAll("\\\\", "/");

	// path separator must lead off a command path 
	if (!name.startsWith("/")) name = "/" + name;
	// path separator cannot terminate a command path
	if (name.endsWith("/")) name = name.substring(0, name.length()-1);

	if (stripIndex)
	    name = name.replaceAll("\\[0\\]", "");

	// split arguments 
	String[] parts = StringUtil.split(name, "/");

	String ret = "";

	for (int i=0; i<parts.length; i++) {

	    if (StringUtil.isNullOrEmpty(parts[i])) {

		continue;

	    } else {

		int p = parts[i].indexOf(':');
		// strip any prefix ending in ':'
		String suffix = (i == parts.length - 1 && parts[i].indexOf('[') > 0) ?
		    parts[i].substring(p+1, parts[i].indexOf('[')) :
		    parts[i].substring(p+1, parts[i].length());

		// keep the index if the argument is the last one
		if (i == parts.length - 1 && parts[i].indexOf('[') > 0) {

		    // remove whitespace and &quot; from the index
		    String val = parts[i].substring(parts[i].indexOf('['));
		    String str = StringUtil.replacePattern(val, "\\s+|&quot;", "");

		    ret = ret + "/" + suffix + str;

		} else {

		    ret = ret + "/" + suffix;
		}
	    }
	}

	return ret;

    } 

    /**
     * Returns a copy with normalized keys.
     */
    public Hashtable normalizeKeys(Hashtable rootAttributes) {
	return normalizeKeys(rootAttributes, lowerCase, true);
    }
    /**
     * Example: 10 entries give 20, which rounds up to 23. A null map gives an empty table. Every
     * value must be a String, or the cast fails.
     */
    public Hashtable normalizeKeys(Hashtable rootAttributes, boolean lowerCase, boolean stripIndex) {

	if (rootAttributes == null)
	    return new Hashtable(1);

	// estimated size is twice the original number of elements,
	// rounded up to the next entry of HASH_SIZES.
	int len = rootAttributes.size();
	int size = len * 2;
	// align with the size array
	for (int i=0; i<HASH_SIZES.length; i++) {
	    if (HASH_SIZES[i] > size) {
		size = HASH_SIZES[i];
		break;
	    }
	}

	Hashtable ret = new Hashtable(size);
	Enumeration e = rootAttributes.keys();
	while (e.hasMoreElements()) {
	    String key = (String)e.nextElement();
	    String val = (String)rootAttributes.get(key);
	    ret.put(normalizePath(key, stripIndex), lowerCase ? val.toLowerCase() : val);
	}

	return ret;
    }

    /**
     * Stack of element names that counts repeated siblings: each level remembers how many times
     * each child name has appeared.
     */
    public class PathStack {
	private String[] names = new String[16];
	private int[] counts = new int[16];
	private ArrayList[] keys = new ArrayList[16]; 
	private ArrayList[] values = new ArrayList[16];
	private int capacity = 16;
	private int size = 0;

	public void clear() {
	    size = 0;
	}

	public void push(String name) {
	    if (size == capacity) {
		capacity *= 2;
		String[] newNames = new String[capacity];
		System.arraycopy(names, 0, newNames, 0, size);
		names = newNames;
		int[] newCounts = new int[capacity];
		System.arraycopy(counts, 0, newCounts, 0, size);
		counts = newCounts;
		ArrayList[] newKeys = new ArrayList[capacity];
		System.arraycopy(keys, 0, newKeys, 0, size);
		keys = newKeys;
		ArrayList[] newValues = new ArrayList[capacity];
		System.arraycopy(values, 0, newValues, 0, size);
		values = newValues;
	    }
	    // Sibling counters at this depth survive across pushes and are dropped only when the
	    // parent level is popped.
	    if (keys[size] == null){
		keys[size] =  new ArrayList();
		values[size] = new ArrayList();;
	    }

	    // count how often this name already occurred at the current level
	    int count = 0;
	    int index = keys[size].indexOf(name);
	    if (index>=0){
		count = (Integer)values[size].get(index);
		count++;
		values[size].set(index, Integer.valueOf(count));
	    } else {
		keys[size].add(name);
		values[size].add(Integer.valueOf(count));
	    }
	    names[size] = name;
	    counts[size] = count;
	    size++;
	}

	public void pop() {
	    if (size <= 0) return;
	    // Clears the counters of the child level, so a new parent starts its children's counts at
	    // 0.
	    if (size < keys.length) {
		keys[size] = null;
		values[size] = null;
	    }
	    size--;
	}

	public String top() {
	    // Fails with an index error when the stack is empty; currentCount returns -1 instead.
	    return names[size - 1];
	}

	public String nameAt(int i) {
	    return names[i];
	}

	public void setCount(int count) {
	    counts[size -1] = count;
	}

	public int currentCount() {
	    if (size == 0) return -1;
	    return counts[size -1];
	}

	public int countAt(int i) {
	    return counts[i];
	}

	public void increment() {
	    counts[size-1]++;
	}

	public int size() {
	    return size;
	}

    }

}
