/*
 * Loads delimited text into a TableAccessor one row at a time. apply reads the request attributes,
 * builds a CsvReader around this object with the chosen delimiter, and calls connect. The reader
 * calls onMessage once per field and onComplete at each row end. At the first row end,
 * closeClients builds the column-name-to-position map, adds a "rows@next" slot after the last
 * column, and either consumes that row as a header or keeps it as data. Later rows go to the
 * request settings and are committed. Failures are kept in lastError, which apply throws if it is
 * set after connect.
 */
package GardeZa;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
*	Built-in CSV data source.
*	
*/

public class CsvRowSource extends TextStreamReader implements ProgressListener2,
		ExpressionSource
{
	@Override
	public String getName()
	{
		return "";
	}

	protected Vector<Vector<String>> rows = null;
	/**
	 * Holds the fields of the row being read. Until the header is consumed, fields are appended;
	 * after that the vector is presized to nextRowIndex + 1 and fields are set by position.
	 */
	private Vector<String> currentRow = new Vector<String>();
	/**
	 * Stays true until the first row end, where closeClients clears it.
	 */
	private boolean collectingHeader = true;
	private boolean pushRowsNext = false;
	private boolean hasHeader = true;
	private boolean inlineData = false;
	private TableAccessor request;
	/**
	 * Incremented for each row end after the first row; compared against limit.
	 */
	private int rowNumber = 0;
	/**
	 * Maps column names to field positions, plus the "rows@next" entry.
	 */
	private HashMap<String,Integer> columnIndex = null;

	private String[] columnNames = null;

	private String[] xpaths = null;
	/**
	 * Position of the extra slot after the data columns, which receives the row number when
	 * pushRowsNext is set; -1 until closeClients runs.
	 */
	private int nextRowIndex = -1;
	private boolean usesUri;
	private SchemaIni uriParser;
	/**
	 * Position the next field is written to; reset at every row end.
	 */
	private int columnPos = 0;
	/**
	 * Only the keys matter: each key is a column position whose fields are stripped to numeric
	 * characters.
	 */
	private Hashtable<Integer,String> currencyColumns = new Hashtable<Integer,String>();
	/**
	 * A value of -1 means no row limit.
	 */
	private Integer limit = -1;

	public CsvRowSource()
	{

	}

	@Override
	public void apply(TableAccessor request) throws ApiException2
	{
		this.request = request;

		String uri = request.getAttribute("uri");
		uriParser = new SchemaIni(uri);
		// A uri wrapped in braces sets inlineData and skips the schema lookup.
		if(uri != null && uri.startsWith("{") && uri.endsWith("}"))
		{
			inlineData = true;
		}
		
		else if (uriParser.schemaExists() && uriParser.loadSchema())
		{
			usesUri = true;
		}

		String bModulaus = request.getAttribute("hdr");
		if (bModulaus != null && bModulaus.toLowerCase().equals("no"))
		{
			hasHeader = false;
		}
		// A header setting from the schema overrides the hdr attribute.
		if (usesUri && uriParser.isColNameHeaderSet())
		{
			hasHeader = uriParser.getHeader();
		}

		pushRowsNext = TextUtil.toBoolean(request.getAttribute("pushrowsnext"), false);

		limit = TextUtil.toInt(request.getAttribute("limit"),-1);

		char delimiter = ',';

		String format = request.getAttribute("fmt");
		// A missing fmt attribute keeps the comma default.
		if (format != null && format.toLowerCase().equals("tabdelimited"))
		{
			delimiter = (char)9;
		}

		// The schema separator overrides whatever fmt selected.
		if (usesUri)
		{
			delimiter = uriParser.getSeparator();
		}

		// init column info array

		listener = new CsvReader(this,delimiter, false);

		// Both arrays are sized by the colname count; an entry stays null when its xpath or
		// colname attribute is missing.
		int columns = request.getAttributeCount("colname");
		columnNames = new String[columns];
		xpaths = new String[columns];

		for (int i = 0;i < columns;i++)
		{
			if (request.getAttributeAt("xpath",i) != null && request.getAttributeAt("colname",i) != null)
			{
				columnNames[i] = request.getAttributeAt("colname",i);
				xpaths[i] = request.getAttributeAt("xPath",i);
				String datatype = request.getAttributeAt("datatype",i);
				if (!TextUtil.isNullOrEmpty(datatype) && TextUtil.textEquals(datatype,"decimal"))
				{
					currencyColumns.put(i,"");
				}
			}
		}

		// do load data

		connect(request);

		if (this.lastError != null)
		{
			throw this.lastError;
		}
	}

	

	@Override
	public void onMessage(String value)
	{
		// While the header is being collected, every field is appended, so the first row sets its
		// own width.
		if (collectingHeader)
		{
			currentRow.add(value);
		}

		else
		{
			// Fields past the presized width are dropped. With three columns the row has four
			// slots, so a fifth and any later field are ignored.
			if (columnPos < currentRow.size())
			{
				if (currencyColumns.containsKey(columnPos))
				{
					// Decimal columns keep only digits, dots, commas and minus signs, e.g. "$1,200.50"
					// becomes "1,200.50".
					value = value.replaceAll("[^\\d.,-]+","");
				}
				currentRow.set(columnPos++,value);
			}
		}

	}

	@Override
	public void onComplete()
	{
		// Reset before closeClients so the next row starts at position 0 even when this row is
		// consumed as a header.
		columnPos = 0;

		// True only when the first row was a header and has been consumed, so nothing is committed
		// for it.
		if (this.closeClients())
		{
			return;
		}

		rowNumber++;
		
		// With limit 2, rows 1 and 2 are committed; at the third row end rowNumber is 3, so
		// reading stops and that row is not committed.
		if(this.limit != -1 && this.rowNumber > this.limit)
		{
			this.stop();
			return;
		}	
		
		try
		{
			ConnectionSettings4 sInfo = this.request.getSettings();
			sInfo.setEnabled(true);
			sInfo.setColumnMap(columnIndex);
			
			if (pushRowsNext)
			{
				// Writes the 1-based row number into the extra slot after the data columns.
				currentRow.set(nextRowIndex,TextUtil.toText(rowNumber));
			}
	
			sInfo.setValues(currentRow);
	
			this.request.commitRow();
		}
		catch (Exception e)
		{
			// The failure is recorded, not thrown, so reading continues; apply throws lastError
			// once connect has returned.
			lastError = new ApiException2("",e.getMessage());
		}
		// A fresh vector of nextRowIndex + 1 empty slots replaces the committed one.
		currentRow = new Vector<String>();
		currentRow.setSize(nextRowIndex + 1);
	}

	/**
	* Called to complete this data source setup. Prepares row loading.
	*/
	private boolean closeClients()
	{
		// Does its work only at the first row end. Returns true when that row was a header and
		// must not be committed.
		if (collectingHeader)
		{
			collectingHeader = false;

			columnIndex = new HashMap<String,Integer>();
			// Schema columns take precedence over the configured ones. A "currency" remark marks
			// the position as numeric, and a column whose lookup throws is skipped.
			if (usesUri && uriParser.getColumns().count() > 0)
			{
				ColumnMetaDataList list = uriParser.getColumns();
				for (int i = 0;i < list.count();i++)
				{
					try
					{
						if (TextUtil.textEquals(list.getRemarks(i),"currency"))
						{
							currencyColumns.put(i,"");
						}
						columnIndex.put(list.getColumnName(i),i);
					}
					catch (ApiException2 ignoreError)
					{

					}
				}

				// With a schema and a header, names come from the schema, so the header row's
				// contents are discarded.
				if (hasHeader)
				{
					nextRowIndex = columnIndex.size();
					columnIndex.put("rows@next",nextRowIndex);
					this.currentRow = new Vector<String>();
					currentRow.setSize(nextRowIndex + 1);
					return true;
				}

			}

			// no schema columns, map the header row onto the configured columns
			else
			{
				if (hasHeader)
				{

					// Each header cell is matched against the configured xpaths, and the matching
					// colname is mapped to the cell's position. For example, header "id,amount"
					// with xpaths[0] "amount" and columnNames[0] "a" gives a→1.
					for (int h = 0;h < currentRow.size();h++)
					{
						for (int i = 0;i < this.columnNames.length;i++)
						{
							String xpath = currentRow.elementAt(h);
							if (xpaths[i].equals(xpath))
							{
								columnIndex.put(columnNames[i],h);
								break;
							}
						}

					}
					nextRowIndex = currentRow.size();
					columnIndex.put("rows@next",nextRowIndex);

					this.currentRow = new Vector<String>();
					currentRow.setSize(nextRowIndex + 1);
					return true;

				}

				// otherwise all column info came from the caller

				for (int i = 0;i < this.columnNames.length;i++)
				{
					// Without a header, the configured names map positionally: the first colname
					// goes to field 0, and so on.
					columnIndex.put(columnNames[i],i);
				}
			}

			// no header row, so the row collected so far is data

			nextRowIndex = columnIndex.size();
			columnIndex.put("rows@next",nextRowIndex);
			currentRow.setSize(nextRowIndex + 1);

		}
		return false;

	}

}
