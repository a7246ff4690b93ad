package GardeZa;

import java.util.Hashtable;
import java.util.Vector;

/**
 * CsvReader A CSV file (Comma Separated Values) parser input is in string format, provide parse, filter and sort
 * capability.
 *
 */
public class CsvParser
   {
   /** Format might have these values: comma | tab | CSV or any CSV like format */
   public final static String FORMAT_COMMA = "comma", FORMAT_TAB = "tab", FORMAT_CSV = "CSV";
   private final static char QUOTE_CHAR = '"';
   private final static String QUOTE = "\"";
   public final static String COMMA = ",", TAB = "\t";
   public static String LINE_SEPARATOR = System.getProperty("line.separator");
   /** Prefix string used for columns which are not defined in csv input */
   public final static String COLUMN_PREFIX = "c";
   private String delimiter = COMMA, lineEnd = LINE_SEPARATOR;
   private String source;
   private Vector headers, rows;
   private Vector filters = new Vector(), selectedColumns = new Vector(), sortKeys = new Vector();
   private boolean hasHeader = true;
   public Vector getHeaders()
      {
      return headers;
      }

   public String getSource()
      {
      return source;
      }

   public Vector getRows()
      {
      return this.rows;
      }

   public Vector getFilters()
      {
      return filters;
      }

   public Vector getSelectedColumns()
      {
      return selectedColumns;
      }

   public void setSelectedColumns(final Vector selectedColumns)
      {
      this.selectedColumns = selectedColumns;
      }

   public Vector getSortKeys()
      {
      return sortKeys;
      }

   public boolean hasRows()
      {
      // rows is never null after construction; blank input leaves it empty.
      return rows.size() > 0;
      }

   public String getDelimiter()
      {
      return delimiter;
      }

   public void setDelimiter(final String delimiter)
      {
      this.delimiter = delimiter;
      }

   public boolean hasHeader()
      {
      return hasHeader;
      }

   // if true, has column names as first line
   public int headerCount()
      {
      // Only one header line is used, so this is 0 or 1 and is also the index of the first data
      // row.
      return ((hasHeader) ? 1 : 0);
      }

   public CsvParser(final String source, final String delimiter, final boolean hasHeader)
      {
      // Uses the platform line separator; where that has two characters, as with \r\n, the
      // string-based parser is used.
      this(source, delimiter, LINE_SEPARATOR, hasHeader);
      }

   public CsvParser(final String source, final String delimiter, final String lineSeparator, final boolean hasHeader)
      {
      this.delimiter = delimiter;
      this.lineEnd = lineSeparator;
      this.source = source;
      this.hasHeader = hasHeader;
      // A single-character delimiter and line end take the char parser; anything longer is matched
      // as a string at the end of the buffer.
      if (this.delimiter.length() == 1 && this.lineEnd.length() == 1)
         this.rows = parseQuotedChars(source, this.delimiter.charAt(0), this.lineEnd.charAt(0));
      else
         this.rows = parseQuoted(source, this.delimiter, this.lineEnd);
      // The header line stays in rows as row 0, so readRows returns it ahead of the data rows.
      this.headers = makeHeaderNames(this.rows);
      }

   public Vector getProjectedColumns()
      {
      Vector columns = new Vector();
      // selectedColumns holds column indexes into headers, not names. With none selected, headers
      // itself is returned.
      if (this.selectedColumns.size() > 0)
         {
         for (int j = 0; j < selectedColumns.size(); j++)
            {
            columns.add(headers.get(StringValidator.toInteger(selectedColumns.get(j))));
            }
         return columns;
         }
      else
         return this.headers;
      }

   // read table rows either with or without predicates
   public Vector readAll() throws ApiException2
      {
      // skip 0 and maxRows -1 mean no offset and no limit.
      return readRows(0, -1);
      }

   /**
    * Returns the header row, if any, then the matching data rows, sorted, projected, offset and
    * limited. Returns null when there are no rows, when skip is negative or not below the data row
    * count, or when maxRows is below -1.
    */
   public Vector readRows(final int skip, final int maxRows) throws ApiException2
      {
      if (!hasRows())
         return null;
      Vector selectedRows = new Vector();
      // Shared by every filter and sort comparison in this call.
      final Hashtable indexMap = new Hashtable();
      // get a list of rows that matches filter criteria
      if (this.filters.size() > 0)
         {
         // if we have column headers, add them to result set
         if (this.hasHeader())
            {
            for (int i = 0; i < this.headerCount(); i++)
               selectedRows.add(this.rows.get(i));
            }
         for (int rowIndex = this.headerCount(); rowIndex < this.rows.size(); rowIndex++)
            {
            Vector currentRow = (Vector) rows.get(rowIndex);
            boolean isMatch = true;
            for (int i = 0; i < this.filters.size(); i++)
               {
               FilterCriterion selectedFilter = (FilterCriterion) this.filters.get(i);
               // getKind is the column index the filter tests. A row must pass every filter, and
               // testing stops at the first filter that fails.
               isMatch = selectedFilter.matches2((String) currentRow.get(selectedFilter.getKind()), indexMap);
               if (!isMatch)
                  break;
               }
            if (isMatch)
               selectedRows.add(currentRow);
            } // end of rows
         }
      else
         selectedRows.addAll(this.rows);
      // Do not sort header rows
      if (selectedRows.size() > this.headerCount() + 1 && this.sortKeys.size() > 0)
         {
         int count = selectedRows.size();
         // Bubble sort from the bottom up. j stays above rowIndex, which starts after the header,
         // so the header row never moves. Sorting runs only with at least two data rows.
         for (int rowIndex = this.headerCount(); rowIndex <= count - 1 - this.headerCount(); rowIndex++)
            {
            for (int j = count - 1; j > rowIndex; j--)
               {
               for (int sortIndex = 0; sortIndex < this.sortKeys.size(); sortIndex++)
                  {
                  SortItem group = (SortItem) this.sortKeys.get(sortIndex);
                  // Sort keys are tried in order. The first key whose values differ decides the
                  // pair; a tie falls through to the next key.
                  int ret = StringValidator.compareValues((String) ((Vector) selectedRows.get(j)).get(group.getIndex()),
                        (String) ((Vector) selectedRows.get(j - 1)).get(group.getIndex()), indexMap);
                  if (ret == 0)
                     continue;
                  if (group.isAscending() && ret < 0 || (!group.isAscending()) && ret > 0)
                     {
                     Vector temp = (Vector) selectedRows.get(j);
                     selectedRows.setElementAt(selectedRows.get(j - 1), j);
                     selectedRows.setElementAt(temp, j - 1);
                     }
                  // Stop once a key has decided, whether or not the rows were swapped.
                  break;
                  }
               }
            }
         } // end of ORDER BY
      // project selected columns
      if (selectedRows.size() > this.headerCount() && selectedColumns.size() > 0)
         {
         // The header row is projected too, so it still lines up with the data columns.
         for (int rowIndex = 0; rowIndex < selectedRows.size(); rowIndex++)
            {
            Vector selectedValues = new Vector();
            for (int j = 0; j < selectedColumns.size(); j++)
               {
               selectedValues.add(((Vector) selectedRows.get(rowIndex)).get(StringValidator
                     .toInteger(selectedColumns.get(j))));
               }
            selectedRows.setElementAt(selectedValues, rowIndex);
            }
         }
      // filter now for offset value
      if (skip != 0)
         {
         // With a header and 10 data rows, skip may be 0 to 9; skip 3 removes the first three data
         // rows.
         if (skip >= 0 && skip < selectedRows.size() - this.headerCount())
            {
            // Each pass removes at headerCount, which is always the first data row still left.
            for (int i = this.headerCount(); i < this.headerCount() + skip; i++)
               selectedRows.removeElementAt(this.headerCount());
            }
         else
            {
            return null;
            }
         }
      // Keeps maxRows data rows by trimming from the end; maxRows 0 leaves only the header row, if
      // there is one.
      if (maxRows > -1 && maxRows < selectedRows.size() - this.headerCount()) // first element is header line
         {
         // remove all records beyond maxRows
         while (maxRows < selectedRows.size() - this.headerCount())
            {
            selectedRows.removeElementAt(selectedRows.size() - 1);
            }
         }
      else if (maxRows < -1)
         return null;
      return selectedRows;
      }

   public int indexOfColumn(String colName) throws ApiException2
      {
      // Headers are stored lower-cased, so the lookup ignores case.
      if (colName != null)
         colName = colName.toLowerCase();
      StringValidator.checkColumnName(colName, this.headers);
      return this.headers.indexOf(colName);
      }

   /**
    * The column count comes from row 0. Both parsers pad every row with null to the widest row, so
    * row 0 covers every column.
    */
   private Vector makeHeaderNames(Vector rows)
      {
      if (rows.size() <= 0)
         return new Vector();
      Vector newHeader = new Vector();
      Hashtable nameList = new Hashtable();
      // Check if some of the names are blank, if so, given them a vendor
      // generated name
      for (int i = 0; i < ((Vector) rows.get(0)).size(); i++)
         {
         String headerCell = null;
         if (this.hasHeader())
            {
            // take only last header line
            headerCell = (String) ((Vector) rows.get(this.headerCount() - 1)).get(i);
            // A blank header cell gets a generated 1-based name; the third column becomes c3.
            String colName = (StringValidator.isBlank(headerCell)) ? CsvParser.COLUMN_PREFIX + (i + 1) : headerCell;
            colName = colName.toLowerCase();
            headerCell = colName;
            }
         else
            {
            // Vendor generated name
            headerCell = CsvParser.COLUMN_PREFIX + (i + 1);
            }
         // check if two column names are the same
         if (nameList.containsKey(headerCell))
            {
            // A repeated name gets a running count appended: a, a, a become a, a1, a2.
            newHeader.add(headerCell + nameList.get(headerCell).toString());
            nameList.put(headerCell, new Integer(StringValidator.toInteger(nameList.get(headerCell)) + 1));
            }
         else
            {
            newHeader.add(headerCell);
            nameList.put(headerCell, new Integer(1));
            }
         }
      return newHeader;
      }

   /**
    * Parse a string to a vector of rows with cells.
    *
    * @param str
    *            CSV data source
    * @param delimiter
    *            comma, tab etc.
    * @param lineEnd
    *            record separator
    * @return Vector of rows with data
    */
   private static Vector parseQuoted(final String str, final String delimiter, final String lineEnd)
      {
      // Each character is appended before the end of the buffer is tested for a quote, then the
      // delimiter, then the line end. Multi-character separators are therefore found once their
      // last character arrives.
      Vector rows = new Vector();
      if (StringValidator.isBlank(str))
         return rows;
      Vector myRow = new Vector();
      StringBuffer columnBuffer = new StringBuffer();
      boolean quoteOn = false;
      int emptyLineCount = 0;
      final int quoteLength = CsvParser.QUOTE.length();
      final int recordEndLength = lineEnd.length();
      final int delimLength = delimiter.length();
      // terminate the input with lineEnd so the last row is parsed
      String lineInput = str;
      // The added line end flushes the last row like all the others. If a quote is still open at
      // the end, it is read as text and the last row is not added.
      if (!lineInput.endsWith(lineEnd))
         lineInput += lineEnd;
      // use a char-by-char comparison to parse CSV file
      for (int charAt = 0; charAt < lineInput.length(); charAt++)
         {
         final char currentByte = lineInput.charAt(charAt);
         columnBuffer.append(currentByte);
         // Is this the beginning or end of a QUOTE?
         if (columnBuffer.length() >= quoteLength && CsvParser.QUOTE.equals(
               columnBuffer.substring(columnBuffer.length() - quoteLength, columnBuffer.length())))
            {
            // Inside quotes, a doubled quote keeps the first quote in the buffer and skips the
            // second, so "" yields one quote.
            if (quoteOn && lineInput.length() >= charAt + 1 + quoteLength && CsvParser.QUOTE
                  .equals(lineInput.substring(charAt + 1, charAt + 1 + quoteLength)))
               // Two consecutive QUOTE_CHARS is one QUOTE_CHAR within the
               // string
               charAt += quoteLength;
            else // else remove the quotechar from buffer and toggle
                 // quoteOn
               {
               // Any other quote, anywhere in a field, is dropped and toggles quoting. Delimiters
               // and line ends inside quotes stay as text.
               columnBuffer.delete(columnBuffer.length() - quoteLength, columnBuffer.length());
               quoteOn = !quoteOn;
               }
            }
         else if (!quoteOn && columnBuffer.length() >= delimLength && delimiter
               .equals(columnBuffer.substring(columnBuffer.length() - delimLength, columnBuffer.length())))
            {
            columnBuffer.delete(columnBuffer.length() - delimLength, columnBuffer.length());
            myRow.add(columnBuffer.toString());
            columnBuffer.setLength(0);
            }
         // Is this the end of a row and not in a quoted item
         else if (!quoteOn && columnBuffer.length() >= recordEndLength && lineEnd
               .equals(columnBuffer.substring(columnBuffer.length() - recordEndLength, columnBuffer.length())))
            {
            columnBuffer.delete(columnBuffer.length() - recordEndLength, columnBuffer.length());
            myRow.add(columnBuffer.toString());
            rows.add(myRow);
            // emptyLineCount is the widest row so far. It pads rows below and serves only as a
            // capacity hint here.
            emptyLineCount = Math.max(emptyLineCount, myRow.size());
            myRow = new Vector(emptyLineCount);
            columnBuffer.setLength(0);
            }
         }
      // there might have instances where no of data items might be less than
      // row size.
      for (int j = 0; j < rows.size(); j++)
         {
         // Short rows are padded with null, not empty strings.
         Vector r = (Vector) rows.get(j);
         for (; r.size() < emptyLineCount; r.add(null))
            ;
         }
      return rows;
      }

   /**
    * Same rules as parseQuoted, comparing single characters instead of string endings.
    */
   private static Vector parseQuotedChars(final String str, final char delimiter, final char lineEnd)
      {
      Vector rows = new Vector();
      if (StringValidator.isBlank(str))
         return rows;
      Vector myRow = new Vector();
      StringBuffer columnBuffer = new StringBuffer();
      boolean quoteOn = false;
      int emptyLineCount = 0;
      // terminate the input with lineEnd so the last row is parsed
      String lineInput = str;
      if (!lineInput.endsWith(lineEnd + ""))
         lineInput += lineEnd;
      // use a char-by-char comparison to parse CSV file
      for (int charAt = 0; charAt < lineInput.length(); charAt++)
         {
         final char currentByte = lineInput.charAt(charAt);
         // Is this the beginning or end of a QUOTE?
         if (currentByte == CsvParser.QUOTE_CHAR)
            {
            // The charAt + 2 bound keeps charAt + 1 inside the input. The doubled quote is written
            // once and the second one is skipped.
            if (quoteOn && lineInput.length() >= charAt + 2 && CsvParser.QUOTE_CHAR == lineInput.charAt(charAt + 1))
               {
               // Two consecutive QUOTE_CHARs is one QUOTE_CHAR within
               // the
               // string
               charAt++;
               columnBuffer.append(currentByte);
               }
            else // else toggle quoteOn
               {
               quoteOn = !quoteOn;
               }
            }
         else if (!quoteOn && currentByte == delimiter)
            {
            myRow.add(columnBuffer.toString());
            columnBuffer.setLength(0);
            }
         // Is this the end of a row and not in a quoted item
         else if (!quoteOn && (currentByte == lineEnd))
            {
            myRow.add(columnBuffer.toString());
            rows.add(myRow);
            emptyLineCount = Math.max(emptyLineCount, myRow.size());
            myRow = new Vector(emptyLineCount);
            columnBuffer.setLength(0);
            }
         else
            {
            columnBuffer.append(currentByte);
            }
         }
      // there might have instances where no of data items might be less than
      // row size.
      for (int j = 0; j < rows.size(); j++)
         {
         Vector r = (Vector) rows.get(j);
         for (; r.size() < emptyLineCount; r.add(null))
            ;
         }
      return rows;
      }
   }
