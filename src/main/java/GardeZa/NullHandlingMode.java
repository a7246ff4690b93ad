/*
 * Turns a comma-separated list of mode names into a flag word that holds one choice each for
 * reading, updating and inserting nulls, and maps that word back to names. Each group has its own
 * byte: insert modes use bits 0-7, update modes bits 8-15 and read modes bits 16-23. parseNull and
 * parseEmpty hand a non-empty string to parseWith, which ORs in every named flag, fills any empty
 * group from the given defaults and rejects a group with more than one flag. A null or empty
 * string returns the shared NULL_MODE or EMPTY_MODE instead.
 */
package GardeZa;

import java.util.Hashtable;

class NullHandlingMode
{
	public static final String UPDATE_TO_NULL = "UPDATETONULL";
	public static final String UPDATE_TO_EMPTY = "UPDATETOEMPTY";
	public static final String IGNORE_IN_UPDATE = "IGNOREINUPDATE";

	public static final String INSERT_AS_NULL = "INSERTASNULL";
	public static final String INSERT_AS_EMPTY = "INSERTASEMPTY";
	public static final String IGNORE_IN_INSERT = "IGNOREININSERT";

	public static final String READ_AS_NULL = "READASNULL";
	public static final String READ_AS_EMPTY = "READASEMPTY";

	/**
	 * Both maps are filled in the static block below and only read after that.
	 */
	private static final Hashtable<String, Integer> modeByName = new Hashtable<String, Integer>();
	private static final Hashtable<Integer, String> nameByMode = new Hashtable<Integer, String>();

	static  
	{
		modeByName.put(READ_AS_NULL, 0x10000);
		modeByName.put(READ_AS_EMPTY, 0x20000);

		modeByName.put(UPDATE_TO_NULL, 0x100);
		modeByName.put(UPDATE_TO_EMPTY, 0x200);
		modeByName.put(IGNORE_IN_UPDATE, 0x400);

		modeByName.put(INSERT_AS_NULL, 0x01);
		modeByName.put(INSERT_AS_EMPTY, 0x02);
		modeByName.put(IGNORE_IN_INSERT, 0x04);

		nameByMode.put(0x10000, READ_AS_NULL);
		nameByMode.put(0x20000, READ_AS_EMPTY);

		nameByMode.put(0x100, UPDATE_TO_NULL);
		nameByMode.put(0x200, UPDATE_TO_EMPTY);
		nameByMode.put(0x400, IGNORE_IN_UPDATE);

		nameByMode.put(0x01, INSERT_AS_NULL);
		nameByMode.put(0x02, INSERT_AS_EMPTY);
		nameByMode.put(0x04, IGNORE_IN_INSERT);
	}

	/**
	 * Static initializers run in text order, so the maps are already filled here; NULL_MODE's
	 * flags are 0x10000 | 0x100 | 0x01 = 0x10101.
	 */
	public static final NullHandlingMode NULL_MODE = new NullHandlingMode(modeByName.get(READ_AS_NULL) | modeByName.get(UPDATE_TO_NULL) | modeByName.get(INSERT_AS_NULL));
	public static final NullHandlingMode EMPTY_MODE = new NullHandlingMode(modeByName.get(READ_AS_EMPTY) | modeByName.get(UPDATE_TO_EMPTY) | modeByName.get(INSERT_AS_EMPTY));

	int flags;

	private NullHandlingMode(int flags)
	{
		this.flags = flags;
	}

	/**
	 * The defaults array is ordered read, update, insert, which is the order parseWith indexes it
	 * in.
	 */
	public static NullHandlingMode parseEmpty(String str) throws Exception
	{
		if (str != null && str.length() > 0)
		{
			final int[] defaults = {modeByName.get(READ_AS_EMPTY), modeByName.get(UPDATE_TO_EMPTY), modeByName.get(INSERT_AS_EMPTY)};

			return parseWith(str, defaults);
		}
		return EMPTY_MODE;
	}

	public static NullHandlingMode parseNull(String str) throws Exception
	{
		if (str != null && str.length() > 0)
		{
			final int[] defaults = {modeByName.get(READ_AS_NULL), modeByName.get(UPDATE_TO_NULL), modeByName.get(INSERT_AS_NULL)};

			return parseWith(str, defaults);
		}
		return NULL_MODE;
	}

	/**
	 * For "ReadAsEmpty,IgnoreInInsert" with the null defaults, the flags are first 0x20000 | 0x04;
	 * the update byte is empty, so 0x100 is added, giving 0x20104.
	 */
	private static NullHandlingMode parseWith(String str, int[] defaults) throws Exception
	{
		NullHandlingMode mode = new NullHandlingMode(0);
		mode.parseFlags(str);

		// Make sure only one read mode was specified, or assign default.
		int readFlags = mode.readMode();
		// An empty group takes its default; a group with two or more bits set is rejected, so
		// every returned mode has exactly one flag per group.
		if (0 == readFlags)
		{
			mode.flags |= defaults[0];
		}
		else if (bitCount(readFlags) > 1)
		{
			throw ErrorFactory2.create("ConnectionException", "Only one value can be specified. Possible values are ReadAsNull and ReadAsEmpty.", new Object[0]);
		}

		// Make sure only one update mode was specified
		int updateFlags = mode.updateMode();
		if (0 == updateFlags)
		{
			mode.flags |= defaults[1];
		}
		else if (bitCount(updateFlags) > 1)
		{
			throw ErrorFactory2.create("ConnectionException", "Only one value can be specified. Possible values are UpdateToNull, UpdateToEmpty, and IgnoreInUpdate.", new Object[0]);
		}

		// Make sure only one insert mode was specified
		int insertFlags = mode.insertMode();
		if (0 == insertFlags)
		{
			mode.flags |= defaults[2];
		}
		else if (bitCount(insertFlags) > 1)
		{
			throw ErrorFactory2.create("ConnectionException", "Only one value can be specified. Possible values are InsertAsNull, InsertAsEmpty, and IgnoreInInsert.", new Object[0]);
		}

		return mode;
	}

	/**
	 * Each pass clears the lowest set bit, so the loop runs once per set bit: UpdateToNull with
	 * UpdateToEmpty gives an update byte of 3, then 2, then 0, which is a count of 2.
	 */
	private static int bitCount(int x)
	{
		int num = 0;
		while (x != 0)
		{
			num++;

			// Clears the lowest set bit of x.
			x = x & (x-1);
		}
		return num;
	}

	/**
	 * Flags are combined with OR, so naming the same mode twice sets the same bit and counts once.
	 */
	public void parseFlags(String modeString) throws Exception
	{
		String[] tokens = StringUtil.split(modeString, true, ',');

		for (String token : tokens)
		{
			addFlag(token);
		}	
	}

	/**
	 * The name is upper-cased before lookup, so "readasnull" and "ReadAsNull" both match; an
	 * unknown name throws and reports the name as it was given.
	 */
	private void addFlag(String modeName) throws Exception
	{
		String upperCaseModeName = modeName.toUpperCase();
		if (!modeByName.containsKey(upperCaseModeName))
		{
			throw ErrorFactory2.create("ConnectionException", "Unknown mode encountered: [{0}]", new Object[]{modeName});
		}

		int modeVal = modeByName.get(upperCaseModeName);
		flags |= modeVal;
	}

	/**
	 * Yields 1 for ReadAsNull and 2 for ReadAsEmpty; any nonzero value means a read mode was
	 * named.
	 */
	private int readMode()
	{
		return (flags >> 16) & 255;
	}

	private int updateMode()
	{
		return (flags >> 8) & 255;
	}

	private int insertMode()
	{
		return flags & 255;
	}

	/** Return name of the read mode */
	public String getReadName()
	{
		// With one flag per group, the masked value is a single key of nameByMode: 0x10101 &
		// 0xff0000 = 0x10000 gives READASNULL.
		return nameByMode.get(flags & /* read */0xff0000);
	}

	/** Return name of the update mode */
	public String getUpdateName()
	{
		return nameByMode.get(flags & /* update */0xff00);
	}

	/** Return name of the insert mode */
	public String getInsertName()
	{
		return nameByMode.get(flags & /* insert */0x00ff);
	}
}
