package LanneTro;

import java.util.Hashtable;

/**
 * Packs three modes into a single int: read in bits 16-23, update in bits 8-15, and insert in bits
 * 0-7.
 */
class FieldBehaviorFlags {
   public static final String modeUpdateToNullName = "UPDATETONULL";
   public static final String modeUpdateToEmptyName = "UPDATETOEMPTY";
   public static final String modeIgnoreInUpdateName = "IGNOREINUPDATE";

   public static final String modeInsertAsNullName = "INSERTASNULL";
   public static final String modeInsertAsEmptyName = "INSERTASEMPTY";
   public static final String modeIgnoreInInsertName = "IGNOREININSERT";

   public static final String modeReadAsNullName = "READASNULL";
   public static final String modeReadAsEmptyName = "READASEMPTY";

   /**
    * The two tables must be kept in sync; every flag has exactly one name.
    */
   private static final Hashtable<String, Integer> nameToFlag = new Hashtable<String,Integer>();
   private static final Hashtable<Integer, String> flagToName = new Hashtable<Integer,String>();

   // Default flag setting that represents ReadAsNull, UpdateToNull and InsertAsNull mode.
   // 0x010101.
   public static final FieldBehaviorFlags defaultNullFlags = new FieldBehaviorFlags(0x010101);

   // Default flag setting that represents ReadAsEmpty, UpdateToEmpty and InsertAsEmpty mode.
   // 0x020202.
   public static final FieldBehaviorFlags defaultEmptyFlags = new FieldBehaviorFlags(0x020202);

   int flags;

   static {
      nameToFlag.put(modeUpdateToNullName,1 << 8);
      nameToFlag.put(modeUpdateToEmptyName,2 << 8);
      nameToFlag.put(modeIgnoreInUpdateName,4 << 8);
      nameToFlag.put(modeInsertAsNullName,1);
      nameToFlag.put(modeInsertAsEmptyName,1 << 1);
      nameToFlag.put(modeIgnoreInInsertName,1 << 2);
      nameToFlag.put(modeReadAsNullName, 1 << 16);
      nameToFlag.put(modeReadAsEmptyName, 2 << 16);

      flagToName.put(1 << 16, modeReadAsNullName);
      flagToName.put(2 << 16, modeReadAsEmptyName);
      flagToName.put(1 << 8, modeUpdateToNullName);
      flagToName.put(2 << 8, modeUpdateToEmptyName);
      flagToName.put(4 << 8, modeIgnoreInUpdateName);
      flagToName.put(1, modeInsertAsNullName);
      flagToName.put(1 << 1, modeInsertAsEmptyName);
      flagToName.put(1 << 2, modeIgnoreInInsertName);
   }

   /**
    * Private so that instances come only from the parse methods and the shared defaults.
    */
   private FieldBehaviorFlags(int initVal) {
      flags = initVal;
   }

   // Parse the string that contains modes and return an instance of FieldBehaviorFlags.
   // If the modes are not set explicitly (represented by empty string or null), the default empty flags are returned; otherwise the empty mode is used for each read/update/insert group that has no value set.
   // @param modes A string that specifies modes.
   // @return An instance of FieldBehaviorFlags.
   public static FieldBehaviorFlags parseWithEmptyDefaults(String modes)
      throws Exception /*	ConnectionException */ {

      // A null or empty string returns the shared default instance rather than a new one.
      if (modes == null || modes.length() <= 0)
         return defaultEmptyFlags;

      return parseWithDefaults(modes, new int[] {nameToFlag.get(modeReadAsEmptyName),nameToFlag.get(modeUpdateToEmptyName),nameToFlag.get(modeInsertAsEmptyName)});

   }

   // Parse the string that contains modes and return an instance of FieldBehaviorFlags.
   // If the modes are not set explicitly (represented by empty string or null), the default null flags are returned; otherwise the null mode is used for each read/update/insert group that has no value set.
   // @param modes A string that specifies modes.
   // @return An instance of FieldBehaviorFlags.
   public static FieldBehaviorFlags parseWithNullDefaults(String modes)
      throws Exception
   {
      if (modes == null || modes.length() <= 0)
         return defaultNullFlags;

      return parseWithDefaults(modes, new int[] {nameToFlag.get(modeReadAsNullName),nameToFlag.get(modeUpdateToNullName),nameToFlag.get(modeInsertAsNullName)});
   }

   // Parse the string that contains modes and return an instance of FieldBehaviorFlags.
   // Each read/update/insert group that has no value set gets its default flag; a group with more than one value set is an error.
   // @param modes A string that specifies modes.
   // @param defaultFlags Default read, update and insert flags.
   // @return An instance of FieldBehaviorFlags.
   private static FieldBehaviorFlags parseWithDefaults(String modes, int[] defaultFlags)
      throws Exception /*ConnectionException */
   {
      // A group with no modes gets its default; a group with two or more bits set, such as
      // "ReadAsNull,ReadAsEmpty", is rejected.
      FieldBehaviorFlags parsedFlags = new FieldBehaviorFlags(0);

      parsedFlags.parseModes(modes);

      int readMode = parsedFlags.readMode();
      if(readMode == 0)
         parsedFlags.flags |= defaultFlags[0]; // Default read mode.
      else if (countBits(readMode) > 1)
         throw Messages2.createException(
            "ConnectionException",
            "Only one value can be specified. Possible values are ReadAsNull and ReadAsEmpty.",new Object[0]);

      int updateMode = parsedFlags.updateMode();
      if(updateMode == 0)
         parsedFlags.flags |= defaultFlags[1]; // Default update mode.
      else if (countBits(updateMode) > 1)
         throw Messages2.createException(
            "ConnectionException",
            "Only one value can be specified. Possible values are UpdateToNull, UpdateToEmpty, and IgnoreInUpdate.",new Object[0]);

      int insertMode = parsedFlags.insertMode();
      if(insertMode == 0)
         parsedFlags.flags |= defaultFlags[2]; // Default insert mode.
      else if (countBits(insertMode) > 1)
         throw Messages2.createException(
            "ConnectionException",
            "Only one value can be specified. Possible values are InsertAsNull, InsertAsEmpty, and IgnoreInInsert.",new Object[0]);

      return parsedFlags;
   }

   /**
    * Each step clears the lowest set bit, so 0x03 gives a count of 2.
    */
   private static int countBits(int number) {
      int count = 0;
      while(number != 0) {
         number = number & (number-1);
         count++;
      }
      return count;
   }

   // Parse the string that contains modes and modify this FieldBehaviorFlags.
   // @param modes A comma separated string that specifies modes.
   public void parseModes(String modes) throws Exception /*	ConnectionException */ {
      // Names are matched case-insensitively; an unknown name throws an exception, and repeating a
      // name has no extra effect.
      String[] modeList = StringUtil.split(modes,true,',');

      for (String replyWords : modeList)
         addMode(replyWords);


   }

   private void addMode(String mode)
      throws Exception
   {
      String theMode = mode.toUpperCase();

      if (!nameToFlag.containsKey(theMode))
         throw Messages2.createException(
            "ConnectionException",
            "Unknown mode encountered: [{0}]",
            new Object[] { mode });

      flags |= nameToFlag.get(theMode);
   }

   private int readMode() {
      return ((flags >> 16) & 0xFF);
   }

   private int updateMode() {
      return ((flags >> 8) & 0xFF);
   }

   private int insertMode() {
      return (flags & 0xFF);
   }

   public String readModeName() {
      // Returns null if the group holds no single known flag.
      return flagToName.get(flags & 0xFF0000);
   }

   public String updateModeName() {
      return flagToName.get(flags & 0xFF00);
   }

   public String insertModeName() {
      return flagToName.get(flags & 0xFF);
   }
}
