package LanneTro;

import java.util.Enumeration;

/**
 * Writes an OData feed as JSON ("odata_json" format): the rows of the feed become the objects of
 * the value array (the results of "d" up to version 2.0), each holding the row's properties with
 * the types of the column metadata. A key-based query writes its single entry as one object.
 */
public class ODataJsonFeedWriter extends ODataFeedWriter {

	private int entryCount = 0;

	private boolean keyEntryWritten = false;

	private String singleEntry = "";

	@Override
	protected boolean isJson() {
		return true;
	}

	@Override
	protected void writeFeedHeader(RequestContext context, ODataAnnotations annotations) throws FunctionException {

		String tcount = params.getValue("odata:return_count", true);
		boolean withCount = version < 4.0
				? FunctionUtil.equalsNoCase(params.getValue("odata:inlinecount", true), "allpages")
				: FunctionUtil.parseBool(params.getValue("odata:count", true), false);
		String count = (tcount == null) ? "0" : tcount;

		if (version >= 4.0) {
			buffer.append("{\"@odata.context\":\"").append(StringUtil.jsonEscape(baseUrl + "$metadata#" + title2)).append("\",");
			if (withCount)
				buffer.append("\"@odata.count\":").append(count).append(",");
			buffer.append("\"value\":[");
		} else if (version > 2.0) {
			buffer.append("{\"odata.metadata\":\"").append(StringUtil.jsonEscape(baseUrl + "$metadata#" + title2)).append("\",");
			if (withCount)
				buffer.append("\"odata.count\":\"").append(count).append("\",");
			buffer.append("\"value\":[");
		} else {
			buffer.append("{\r\n\"d\" : {\r\n");
			if (withCount)
				buffer.append("\"__count\": \"").append(count).append("\",\r\n");
			buffer.append("\"results\": [\r\n");
		}
	}

	@Override
	protected void writeEntry(RequestContext context, ODataAnnotations annotations) throws FunctionException {

		rowNumber++;
		// The key predicate of the row also gives the Location header of a POST.
		writeKeyPredicate(annotations);

		if (formatAsEntry) {
			// A key-based query must return at most one row. A second row is an error.
			if (this.keyEntryWritten) {
				errorOccurred = true;
				throw new FunctionException("rsb:dataservices",
						"Multiple entries found for key-based query.");
			}

			int start = buffer.length();
			if (version >= 4.0)
				buffer.append("{\"@odata.context\":\"").append(StringUtil.jsonEscape(baseUrl + "$metadata#" + title2 + "/$entity")).append("\",");
			else if (version > 2.0)
				buffer.append("{\"odata.metadata\":\"").append(StringUtil.jsonEscape(baseUrl + "$metadata#" + title2 + "/@Element")).append("\",");
			else
				buffer.append("{\r\n\"d\" : ");
			writeObject(annotations);
			buffer.append("}");

			this.singleEntry = buffer.substring(start);
			buffer.setLength(start);
			this.keyEntryWritten = true;
		} else {
			if (entryCount > 0)
				appendSeparator();
			writeObject(annotations);
			entryCount++;

			entriesSinceFlush++;
			// Output is flushed every 151 entries to bound the buffer size.
			if (entriesSinceFlush > 150) {
				flushOutput(context);
				entriesSinceFlush = 0;
			}
		}
	}

	@Override
	protected void writeFeedFooter(RequestContext context) throws FunctionException {
		if (!formatAsEntry) {
			if (version > 2.0)
				buffer.append("]}");
			else
				buffer.append("\r\n]\r\n}\r\n}");
			flushOutput(context);
		} else if (this.keyEntryWritten) {
			this.buffer.append(this.singleEntry);
			flushOutput(context);
		}
	}

	/**
	 * Writes the properties of a row as a JSON object: the selected columns of the metadata, or
	 * every value of the row when all columns are used.
	 */
	private void writeObject(ODataAnnotations annotations) throws FunctionException {
		Enumeration e;
		if (this.useAllColumns) {
			e = annotations.getRowValues(null).elements();
		} else {
			e = this.columnMeta.keys();
		}

		buffer.append("{");
		boolean first = true;
		while (e.hasMoreElements()) {
			String curAttr = (String) e.nextElement();

			if (this.selectColumns.size() > 0 && !this.selectColumns.containsKey("*")
					&& !this.selectColumns.containsKey(getColumnName(curAttr).toLowerCase()))
				continue;

			String value = annotations.getString(curAttr);
			// Falls back to the display name when the row has no value under the key.
			if (value == null)
				value = annotations.getString(getColumnName(curAttr));

			String property = this.useAllColumns ? curAttr : getColumnName(curAttr);

			if (!first)
				appendSeparator();
			first = false;
			writeTypedProperty(StringUtil.jsonEscape(property), getColumnType(curAttr), value);
		}
		buffer.append("}");
	}
}
