/*
 * Static helpers around Hashtable and SettingsStore2. Three methods rebuild a table with
 * lower-cased keys, copyStore takes a TokenStore's default store and can load another store's
 * contents into it, and hasContent tests a store for entries.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class HashtableUtil
{
    /**
     * Returns a new table and leaves the input unchanged; the values are shared, not copied. Keys
     * differing only by case collide: "Name" and "NAME" both become "name", and the key the
     * enumeration visits last wins.
     */
    public static Hashtable<String, Object> toLowerCaseKeys(Hashtable<String, Object> TableOfInputs)
    {
        Hashtable<String, Object> TableOfBatchRelatedStmtKeys = new Hashtable();
        Enumeration<String> inputNameTokens = TableOfInputs.keys();
        while (inputNameTokens.hasMoreElements())
        {
            String inputName = inputNameTokens.nextElement();
            TableOfBatchRelatedStmtKeys.put(inputName.toLowerCase(), TableOfInputs.get(inputName));
        }
        return TableOfBatchRelatedStmtKeys;
    }


    /**
     * Same lower-casing for StringBuilder values; the builders are shared, so appending through
     * the result changes the input's entries too.
     */
    public static Hashtable<String, StringBuilder> toLowerCaseBuilderKeys(Hashtable<String, StringBuilder> input)
    {
        Hashtable<String, StringBuilder> res = new Hashtable();
        Enumeration<String> keyEnum = input.keys();
        while (keyEnum.hasMoreElements())
        {
            String key = keyEnum.nextElement();
            res.put(key.toLowerCase(), input.get(key));
        }
        return res;
    }

    /**
     * Same lower-casing for Vector values, with the vectors shared between both tables.
     */
    public static Hashtable<String, Vector<String>> toLowerCaseVectorKeys(Hashtable<String, Vector<String>> TableOfInputs)
    {
        Hashtable<String, Vector<String>> lowercaseTable = new Hashtable();
        Enumeration<String> inputNamePointers = TableOfInputs.keys();
        while (inputNamePointers.hasMoreElements())
        {
            String inputName = inputNamePointers.nextElement();
            lowercaseTable.put(inputName.toLowerCase(), TableOfInputs.get(inputName));
        }
        return lowercaseTable;
    }






    /**
     * When needCopy is false, srcStore is never touched and the default store is returned as is.
     * When it is true, the default store is marked dirty and then filled from srcStore's map.
     */
    public static SettingsStore2 copyStore(TokenStore elemList, SettingsStore2 srcStore, boolean needCopy)
            throws FunctionException {
        HashMap map = null;
        if (needCopy) {
            map = srcStore.toMap();
        }
        SettingsStore2 outStore = elemList.getDefault();
        if (needCopy) {
            outStore.setDirty(true);
            outStore.fromMap(map);
        }
        return outStore;
    }
    /**
     * doTransformation picks the test: the size of toVector() or the number of property names.
     */
    public static boolean hasContent(SettingsStore2 input, boolean doTransformation)
            throws FunctionException {
        boolean result = false;

        if (doTransformation) {
            result = input.toVector().size() > 0 ? true : false;
        }
        else {
            result = input.getPropertyNames().length > 0 ? true : false;
        }
        return result;
    }

    /**
     * Enters the value under the key; a later entry under the same key replaces the earlier one.
     */
    public static void put(Hashtable table, String key, String value)
    {
        table.put(key, value);
    }

    /**
     * The value entered under the key, or null.
     */
    public static Object get(Hashtable table, String key)
    {
        return table.get(key);
    }

}
