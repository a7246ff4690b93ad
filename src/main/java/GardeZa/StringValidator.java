/*
 * Static helpers for CSV operations that take their inputs from a TableAccessor. Parameter getters
 * trim a value, split it on commas or gather prefixed names into a Hashtable, and can check each
 * name against a lower-case column list. File helpers resolve the file parameter through the
 * accessor and open, write or delete the file through the FileService registered under
 * file.service, wrapping failures in XmlWriterException. Value helpers sanitize column names, pick
 * the separator, compare cell values as numbers, dates or text using a parse cache owned by the
 * caller, and quote CSV fields.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parameter, file and value helpers for the CSV operations.
 */
public class StringValidator {
    public static final String NS_DECLARATION = "<ns prefix=csv name=http://www.csvvendor.example/ns?CsvOps/v2/>";
    public static final String PROVIDER_NAME = "rsb:csv";
    public static final String FILE_PARAM = "file";
    public static final String DATA_PARAM = "data";
    public static final String FROM_ROW_PARAM = "fromrow";
    public static final String MAX_ROWS_PARAM = "maxrows";
    public static final String RECORD_PREFIX = "rec:*";
    public static final String NEW_PREFIX = "new:*";
    public static final String OP_PREFIX = "op:*";

    public static final String COLS_PARAM = "cols";
    public static final String COLNAMES_PARAM = "colnames";
    public static final String SORT_PARAM = "sort";
    public static final String MAP_PREFIX = "map:*";

    public static final String UNIT_TEST_FLAG_PARAM = "thisisunittestflg";
    public static final String SEPARATOR_PARAM = "separator";
    public static final String REQUIRE_HEADER_PARAM = "requireheader";
    public static final String WILDCARD = "*";

    public static final int ZERO = 0;
    public static final int MINUS_ONE = -1;

    /**
     * Input description strings are built from the constants above, so FROM_ROW_INPUT_DESC
     * advertises default='0' and MAX_ROWS_INPUT_DESC advertises default='-1'.
     */
    public static final String FILE_INPUT_DESC = "<input name=" + FILE_PARAM + " desc='The path to the comma delimited file.'/>";
    public static final String DATA_INPUT_DESC = "<input name=" + DATA_PARAM + " desc='The data of the comma delimited file.' style='multiline'/>";
    public static final String FROM_ROW_INPUT_DESC = "<input name=" + FROM_ROW_PARAM + " desc='Number of rows to skip from start. Default (" + ZERO + ") starts at the first row.' default='" + ZERO + "'/>";
    public static final String MAX_ROWS_INPUT_DESC = "<input name=" + MAX_ROWS_PARAM + " desc='Maximum number of rows to return from the database. Default (" + MINUS_ONE + ") gets all of the results.' default='" + MINUS_ONE + "'/>";
    public static final String RECORD_INPUT_DESC = "<input name=" + RECORD_PREFIX + " desc='The record attributes that will be used for searching.'/>";
    public static final String NEW_INPUT_DESC = "<input name=" + NEW_PREFIX + " desc='The record attributes that will be used for the update.' required=true/>";
    public static final String OP_INPUT_DESC = "<input name=" + OP_PREFIX + " desc='The operator used to filter rows as per criteria specified using " + RECORD_PREFIX + ".' values='=,<>,>,<,>=,<=,LIKE' default='='/>";
    public static final String COLS_INPUT_DESC = "<input name=" + COLS_PARAM + " desc='The columns that will constitute the result. These can be comma separated. Default (" + WILDCARD + ") includes all columns.' default='" + WILDCARD + "' required=true/>";
    public static final String COLNAMES_INPUT_DESC = "<input name=" + COLNAMES_PARAM + " desc='The column names that will be used for the result. These can be comma separated.' />";
    public static final String SORT_INPUT_DESC = "<input name=" + SORT_PARAM + " desc='The columns used to sort the result preceded with +/- for ascending or descending. These can be comma separated.'/>";
    public static final String SEPARATOR_INPUT_DESC = "<input name=" + SEPARATOR_PARAM + " desc='The separator used to seperate columns.' values='comma,tab' default='comma' />";
    public static final String REQUIRE_HEADER_INPUT_DESC = "<input name=" + REQUIRE_HEADER_PARAM + " desc='The boolean value that indicates whether the first row of data was treated as column header. If FALSE, use generic column names (i.e. c1, c2, etc).' values='TRUE,FALSE' default='TRUE' />";

    public static final String OUTPUT_DESC = "<output name=* desc='Output varies based upon the " + COLS_PARAM + " parameter and table definition.' />";

    private static final String FILE_SERVICE_KEY = "file.service";
    /**
     * Charset used both when readData reads the file and when writeFile writes it.
     */
    private static String CHARSET = "UTF-8";

    public static String regexReplace(String text, String regex, String replacement) {
        return text.replaceAll(regex, replacement);
    }

    public static int toInteger(Object value) {
        // A null value throws NullPointerException, and a value that is not an Integer throws
        // ClassCastException.
        return ((Integer) value).intValue();
    }

    public static int parseInteger(String value) throws NumberFormatException {
        return Integer.parseInt(value);
    }

    public static boolean isBlank(String value) {
        // Only null or zero length counts as blank; a whitespace-only string does not.
        return value == null || value.length() <= 0;
    }

    public static void checkNoColumnMappings(TableAccessor settings) throws ApiException2 {
        // Any parameter whose name matches map:* aborts the operation.
        String[] paramNames = settings.getInput().getMatchingNames(MAP_PREFIX);
        if (paramNames != null && paramNames.length > 0) {
            throw new XmlWriterException("Column mappings are not supported in this version.");
        }
    }

    public static String readData(TableAccessor settings) throws ApiException2 {
        String fileName = getTrimmedParam(settings, FILE_PARAM);
        String data = settings.getParameter(DATA_PARAM);

        // The file is read only when data is blank and the unit-test flag is blank too; with the
        // flag set, data is returned as it is, even if it is empty or null.
        if (isBlank(data) && isBlank(settings.getParameter(UNIT_TEST_FLAG_PARAM))) {
            if (isBlank(fileName)) {
                throw new XmlWriterException("The " + DATA_PARAM + " and " + FILE_PARAM + " should not be both empty.");
            }
            StringBuffer sb = new StringBuffer();
            InputStream is = null;
            InputStreamReader isr = null;
            try {
                is = getFileService(settings).openInputStream(settings.resolvePath(fileName), "r", false);
                int dataRead;
                isr = new InputStreamReader(is, CHARSET);
                while ((dataRead = isr.read()) != -1) {
                    sb.append((char) dataRead);
                }
                return sb.toString();
            } catch (Throwable e) {
                throw new XmlWriterException("Unable to read the file " + fileName + ". Error: " + e.getMessage());
            } finally {
                // Closing the reader also closes the underlying stream; an IOException thrown here
                // from finally replaces any exception already in flight.
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        throw new XmlWriterException(e.getMessage());
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        throw new XmlWriterException(e.getMessage());
                    }
                }
            }
        }
        return data;
    }

    public static void writeFile(TableAccessor settings, String csv) throws ApiException2 {
        String fileName = getTrimmedParam(settings, FILE_PARAM);
        // With no file name, nothing is written and no error is raised.
        if (isBlank(fileName)) {
            return;
        }
        String fileUri = settings.resolvePath(fileName);
        OutputStream os = null;
        OutputStreamWriter osw = null;
        try {
            os = getFileService(settings).openOutputStream(fileUri, "w", true);
            osw = new OutputStreamWriter(os, CHARSET);
            // The whole text is written in one call; closing the writer in the finally block
            // flushes its buffer to the stream.
            osw.write(csv);
        } catch (Throwable e) {
            throw new XmlWriterException("Failed to create new file: " + fileUri + ". " + e.getMessage());
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    throw new XmlWriterException(e.getMessage());
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    throw new XmlWriterException(e.getMessage());
                }
            }
        }
    }

    public static void deleteFile(TableAccessor settings) throws ApiException2 {
        String fileName = getTrimmedParam(settings, FILE_PARAM);
        // A blank file name makes deletion a no-op; only an IOException from the service is
        // rewrapped.
        if (isBlank(fileName)) {
            return;
        }

        String fileUri = settings.resolvePath(fileName);
        try {
            getFileService(settings).delete(fileUri);
        } catch (IOException e) {
            throw new XmlWriterException("Unable to delete " + fileUri + ". Error: " + e.getMessage());
        }
    }

    public static String getTrimmedParam(TableAccessor settings, String paramName) throws ApiException2 {
        String param = settings.getParameter(paramName);
        // Never returns null: a blank parameter gives an empty string, and a whitespace-only one
        // trims to empty.
        if (isBlank(param)) {
            return "";
        }
        return param.trim();
    }

    public static String[] getSplitParam(TableAccessor settings, String paramName) throws ApiException2 {
        return getSplitParamFiltered(settings, paramName, /* filterBlanks */ true);
    }

    public static String[] getSplitParamFiltered(TableAccessor settings, String paramName, boolean filterBlanks) throws ApiException2 {
        return parseList(settings, paramName, filterBlanks, /* check */ false, /* columns */ null);
    }

    public static String[] parseList(TableAccessor settings, String paramName, boolean filterBlanks, boolean check, Vector columns) throws ApiException2 {
        String param = getTrimmedParam(settings, paramName);
        // Returns null, not an empty array, when the parameter is blank.
        if (isBlank(param)) {
            return null;
        }
        // String.split drops trailing empty parts, so a,b, gives two items even without filtering.
        String[] paramList = param.split(",");
        // Blankness is tested before trimming, so a,,b filters to a and b, while a, ,b keeps the
        // middle entry and trims it to an empty string.
        if (filterBlanks) {
            Vector nonEmptyValues = new Vector();
            for (int i = 0; i < paramList.length; i++) {
                if (!isBlank(paramList[i])) {
                    nonEmptyValues.add(paramList[i]);
                }
            }
            // If every part was empty, the result is null, the same as for a blank parameter.
            if (nonEmptyValues.size() == 0) {
                return null;
            }
            paramList = new String[nonEmptyValues.size()];
            nonEmptyValues.toArray(paramList);
        }
        for (int i = 0; i < paramList.length; i++) {
            paramList[i] = paramList[i].trim();
            // The check lowercases the trimmed name, so columns must hold lower-case names.
            if (check) {
                checkColumnNameWithContext(paramList[i], columns, paramName);
            }
        }
        return paramList;
    }

    public static Hashtable getParamMap(TableAccessor settings, String paramPrefix) throws ApiException2 {
        return getParamMapChecked(settings, paramPrefix, /* check */ false, /* columns */ null);
    }

    public static Hashtable getParamMapChecked(TableAccessor settings, String paramPrefix, boolean check, Vector columns) throws ApiException2 {
        String[] values = settings.getInput().getMatchingNames(paramPrefix);
        if (values == null || values.length <= 0) {
            return null;
        }
        Hashtable items = new Hashtable();
        for (int i = 0; i < values.length; ++i) {
            if (check) {
                // Prefixes end in *, so length - 1 keeps only the text before it: with rec:*
                // (length 5), rec:name gives the key name via substring(4).
                checkColumnNameWithContext(values[i].substring(paramPrefix.length() - 1), columns, values[i]);
            }
            items.put(values[i].substring(paramPrefix.length() - 1), settings.getParameter(values[i]));
        }
        return items;
    }

    public static void checkColumnName(String column, Vector columns) throws ApiException2 {
        checkColumnNameWithContext(column, columns, /* context */ null);
    }

    public static void checkColumnNameWithContext(String column, Vector columns, String context) throws ApiException2 {
        if (column != null) {
            column = column.toLowerCase();
        }
        // columns must be non-null; the name is lowercased before the lookup, and context is
        // appended to the error message.
        if (!columns.contains(column)) {
            throw new XmlWriterException("The column name " + column + " could not be found in the data. " + context);
        }
    }

    public static int columnIndex(String column) throws ApiException2 {
        // Accepts generic names such as c1 or C12, returning 1 or 12; a blank name, one not
        // starting with c, or one whose rest is not a number (c, cx) throws.
        if (!isBlank(column)) {
            column = column.toLowerCase();
            if (column.startsWith("c")) {
                column = column.substring("c".length());
                try {
                    return parseInteger(column);
                } catch(Exception e) {}
            }
        }
        throw new XmlWriterException("The column name " + column + " could not be found in the data. ");
    }

    public static FileService getFileService(TableAccessor settings) throws ApiException2 {
        Object obj = settings.getService(FILE_SERVICE_KEY);
        if (obj == null) {
            throw new XmlWriterException("The Service '" + FILE_SERVICE_KEY + "' can not be found.");
        }
        // The registered service object is cast to FileService, so an object of any other type
        // throws ClassCastException.
        return (FileService) obj;
    }

    public static String sanitizeName(String columnName) {
        StringBuffer nameBuffer = new StringBuffer();
        // first becomes true once any allowed character has been kept; last starts as '.', so a
        // leading disallowed character still yields an underscore.
        boolean first = false;
        char last = '.';
        char[] charArray = columnName.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            char c = charArray[i];
            // Each run of disallowed characters becomes one underscore, because another is added
            // only when the previous output was not one.
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != ':') {
                if (last != '_') {
                    nameBuffer.append('_');
                    last = '_';
                }
            } else if (c != ':' || ! first || last == '_') {
                first = true;
                last = c;
                nameBuffer.append(c);
            } else {
                nameBuffer.append('_');
                last = '_';
            }
        }
        // Collapses pairs of underscores, such as a literal underscore next to a generated one.
        return regexReplace(nameBuffer.toString(), "__", "_");
    }

    public static String getSeparator(TableAccessor settings) throws ApiException2 {
        String sep = getTrimmedParam(settings, SEPARATOR_PARAM);
        // A blank value defaults to comma; only the exact words comma and tab are accepted,
        // case-sensitively.
        if (isBlank(sep)) {
            sep = "comma";
        }

        if ("comma".equals(sep)) {
            return ",";
        } else if ("tab".equals(sep)) {
            return "\t";
        } else {
            throw new XmlWriterException("Invalid operator " + sep);
        }
    }

    public static boolean isTrueParam(TableAccessor settings, String paramName) throws ApiException2 {
        // Only the exact text TRUE counts, after trimming; true or yes give false.
        return "TRUE".equals(getTrimmedParam(settings, paramName));
    }

    public static boolean isRequireHeader(TableAccessor settings) throws ApiException2 {
        return isTrueParam(settings, REQUIRE_HEADER_PARAM);
    }

    private static Object parseValue(String value) {
        Object val = null;
        try {
            // Tries a number first, then a date in the default locale's date format, and otherwise
            // keeps the raw string; for example, 1e3 becomes 1000.0.
            val = new Double(Double.parseDouble(value));
        } catch (Exception e) {
            try {
                val = DateFormat.getDateInstance().parse(value);
            } catch (Exception ee) {
                val = value;
            }
        }
        return val;
    }

    public static int compareValues(String val1, String val2, Hashtable values) {
        int ret = 0;
        // null sorts before any non-null value, and two nulls compare equal.
        if (val1 == null) {
            if (val2 != null) {
                ret = -1;
            }
        }
        else if (val2 == null) {
            ret = 1;
        }
        else {
            // values caches parsed results by raw text across calls, so each distinct string is
            // parsed once; the caller owns the table and must pass a non-null one.
            Object parsed1 = values.containsKey(val1) ? values.get(val1) : parseValue(val1);
            Object parsed2 = values.containsKey(val2) ? values.get(val2) : parseValue(val2);
            if (parsed1 instanceof Double && parsed2 instanceof Double) {
                ret = Double.compare(((Double) parsed1).doubleValue(), ((Double) parsed2).doubleValue());
            } else if (parsed1 instanceof Date && parsed2 instanceof Date) {
                ret = ((Date) parsed1).compareTo((Date) parsed2);
            } else {
                // Mixed or textual kinds fall back to plain string order: 10 against 9 compares as
                // numbers and is positive, but 10 against 9a compares as text and is negative.
                ret = val1.compareTo(val2);
            }
            if (!values.containsKey(val1)) {
                values.put(val1, parsed1);
            }
            if (!values.containsKey(val2)) {
                values.put(val2, parsed2);
            }
        }
        return ret;
    }

    public static String quoteCsv(String value) {
        return quoteCsvField(value, ",");
    }

    public static String quoteCsvField(String value, String separator) {
        return quoteCsvFieldAny(value, new String[] { separator });
    }

    public static String quoteCsvFieldAny(String value, String[] separators) {
        String retVal = value;
        for (String separator : separators) {
            // A non-empty value that contains the separator, a quote, CR or LF is wrapped in
            // quotes with inner quotes doubled: a"b becomes "a""b", and x,y becomes "x,y".
            if (!StringUtil.isEmpty(retVal) && (retVal.indexOf(separator) >= 0 || retVal.indexOf('"') >= 0
                    || retVal.indexOf('\n') >= 0 || retVal.indexOf('\r') >= 0)) {
                boolean containsSeparator = true;

                StringBuilder sb = new StringBuilder(retVal.length());
                sb.append("\"");

                for (int i = 0; i < retVal.length(); i++) {
                    char c = retVal.charAt(i);
                    if (c == '"') {
                        sb.append("\"\"");
                    } else {
                        sb.append(c);
                    }
                }

                sb.append("\"");
                retVal = sb.toString();

                // containsSeparator is always true, so the loop ends right after the first
                // quoting.
                if (containsSeparator) {
                    break;
                }
            } else if ("".equals(retVal)) {
                retVal = "\"\"";
            }
        }
        return retVal;
    }
}
