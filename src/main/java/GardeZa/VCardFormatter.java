/*
 * Converts between vCard text and a table context. read() loads the whole stream and hands it to
 * HeaderParser, which calls back onPut for each property and onRemove for its parameters. These
 * callbacks store numbered values such as "tel#1" in the context and build an HTML table for each
 * card, added as an entry when END arrives. write() does the reverse for a single card: it picks
 * context names by a prefix and emits known properties before custom ones. Callbacks cannot throw
 * their errors, so they keep them in error, and read throws it once parsing is done.
 */
package GardeZa;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class VCardFormatter extends ItemFormat implements PairCallback {

	/**
	 * Maps each lower-cased property name to a Counter of how often it has appeared in the current
	 * card. The count numbers the stored keys, so repeated properties do not overwrite each other.
	 */
	private Hashtable cardProperties = new Hashtable();
	/**
	 * Parameter lists gathered by write, keyed by "property:parameter", with one value per
	 * occurrence of the property.
	 */
	private Hashtable parameters = new Hashtable();
	/**
	 * HTML table markup for the card being read; init replaces it on each BEGIN.
	 */
	private StringBuffer buffer;
	private boolean cardPropertyOnly;
	/**
	 * Deferred error from the callbacks or from write, checked and thrown once the work finishes.
	 */
	private ApiException2 error;
	/**
	 * Lower-cased name of the latest property passed to onPut; onRemove uses it to attach
	 * parameters.
	 */
	private String currentName;
	/**
	 * Entry name for the finished card: the FN value if one was read, otherwise "unnamed".
	 */
	private String formattedName;
	private static String LINE_SEPARATOR = "\r\n";
	/**
	 * Used as a set, so only the keys matter. Names found here are written under their own name.
	 * Any other name gets the X-CUSTOM- prefix unless it already starts with X-.
	 */
	private static Hashtable KNOWN_PROPERTIES = new Hashtable();
	private static Object PLACEHOLDER = new Object();
	static {
		KNOWN_PROPERTIES.put("BEGIN", PLACEHOLDER);
		KNOWN_PROPERTIES.put("END", PLACEHOLDER);
		KNOWN_PROPERTIES.put("SOURCE", PLACEHOLDER);
		KNOWN_PROPERTIES.put("KIND", PLACEHOLDER);
		KNOWN_PROPERTIES.put("BDAY", PLACEHOLDER);
		KNOWN_PROPERTIES.put("ANNIVERSARY", PLACEHOLDER);
		KNOWN_PROPERTIES.put("PRODID", PLACEHOLDER);
		KNOWN_PROPERTIES.put("REV", PLACEHOLDER);
		KNOWN_PROPERTIES.put("UID", PLACEHOLDER);
		KNOWN_PROPERTIES.put("VERSION", PLACEHOLDER);
		KNOWN_PROPERTIES.put("TITLE", PLACEHOLDER);
		KNOWN_PROPERTIES.put("ROLE", PLACEHOLDER);
		KNOWN_PROPERTIES.put("LANG", PLACEHOLDER);
		KNOWN_PROPERTIES.put("TZ", PLACEHOLDER);
		KNOWN_PROPERTIES.put("EMAIL", PLACEHOLDER);
		KNOWN_PROPERTIES.put("XML", PLACEHOLDER);
		KNOWN_PROPERTIES.put("NICKNAME", PLACEHOLDER);
		KNOWN_PROPERTIES.put("ORG", PLACEHOLDER);
		KNOWN_PROPERTIES.put("MEMBER", PLACEHOLDER);
		KNOWN_PROPERTIES.put("RELATED", PLACEHOLDER);
		KNOWN_PROPERTIES.put("CATEGORIES", PLACEHOLDER);
		KNOWN_PROPERTIES.put("NOTE", PLACEHOLDER);
		KNOWN_PROPERTIES.put("URL", PLACEHOLDER);
		KNOWN_PROPERTIES.put("FBURL", PLACEHOLDER);
		KNOWN_PROPERTIES.put("CALADRURI", PLACEHOLDER);
		KNOWN_PROPERTIES.put("CALURI", PLACEHOLDER);
		KNOWN_PROPERTIES.put("FN", PLACEHOLDER);
		KNOWN_PROPERTIES.put("N", PLACEHOLDER);
		KNOWN_PROPERTIES.put("PHOTO", PLACEHOLDER);
		KNOWN_PROPERTIES.put("LOGO", PLACEHOLDER);
		KNOWN_PROPERTIES.put("SOUND", PLACEHOLDER);
		KNOWN_PROPERTIES.put("KEY", PLACEHOLDER);
		KNOWN_PROPERTIES.put("GENDER", PLACEHOLDER);
		KNOWN_PROPERTIES.put("ADR", PLACEHOLDER);
		KNOWN_PROPERTIES.put("TEL", PLACEHOLDER);
		KNOWN_PROPERTIES.put("IMPP", PLACEHOLDER);
		KNOWN_PROPERTIES.put("GEO", PLACEHOLDER);
		KNOWN_PROPERTIES.put("CLIENTPIDMAP", PLACEHOLDER);
	}

	@Override
	public void init() {
		this.buffer = new StringBuffer();
		this.cardProperties.clear();
		this.parameters.clear();
		this.error = null;
		this.currentName = "";
		this.formattedName = "unnamed";
	}

	@Override
	public void write(OutputStreamWriter writerArg) throws ApiException2 {
		checkContext();
		TableAccessor context = getContext();
		// When cardpropertyonly is true, names that are neither known properties nor parameter
		// lists are left out of the output.
		boolean cardOnly = StringUtil.isTrue(context.getValue("cardpropertyonly"));

		try {
			// write beginning property
			writerArg.write("BEGIN:VCARD" + LINE_SEPARATOR);
			String prefix = context.getValue("prefix");
			// An empty prefix falls back to "*".
			if(TextUtil.isEmpty(prefix)) {
				prefix = "*";
		}
		String[] properties = context.getAttributes().findNames(prefix);
		Vector knownProperties = new Vector();
		Vector pseudoProperties = new Vector();
		// The first pass sorts names into known properties, parameter lists and other names.
		// Parameter lists must be complete before any property is written, because
		// writePropertyValue reads them.
		for(int i = 0; i < properties.length; i++) {
			String name = properties[i];
			if(TextUtil.isEmpty(name)) {
				continue;
				}
			String subContext = "";
			String value = properties[i];
			// A name such as "params:tel:type" splits at its first colon into sub-context "params"
			// and the rest, "tel:type", which becomes the parameters key.
			int pos = properties[i].indexOf(':');
			if(pos > -1) {
				subContext = properties[i].substring(0, pos).toLowerCase();
				value = properties[i].substring(pos + 1);
				}
			// The known check uses the whole upper-cased name, so a prefix before a colon makes
			// the name count as unknown.
			if(KNOWN_PROPERTIES.containsKey(name.toUpperCase())) {
				knownProperties.add(name);
				}
			else if(subContext.equals("params")) {
				// Values are read as "name#1" through "name#size", one per occurrence of the
				// property. An empty rest after "params:" stores an empty list.
				int size = context.getValueCount(name);
				Vector v = new Vector(size);
				if(!TextUtil.isEmpty(value)) {
					for(int j = 0; j < size; j++) {
						v.add(context.getValue(name + "#" + (j + 1)));
						}
					}
				this.parameters.put(value, v);
				}
			else if(!cardOnly) {
				pseudoProperties.add(name);
				}
			}
		// Known properties go out first, so custom lines always follow the standard ones within
		// the card.
		for(int i = 0; i < knownProperties.size(); i++) {
			this.writeProperty(writerArg, (String) knownProperties.get(i), true);
			}
		if(!cardOnly) {
			for(int i = 0; i < pseudoProperties.size(); i++) {
				this.writeProperty(writerArg, (String) pseudoProperties.get(i), false);
				}
			}
		// write closing property
		writerArg.write("END:VCARD" + LINE_SEPARATOR);
		}
		catch(Exception ex) {
			// Any failure, IO included, becomes an ApiException2 with code rsb:write and the
			// original message.
			this.error = new ApiException2("rsb:write", ex.getMessage());
		}
		if(this.error != null) {
			throw error;
		}
	}

	private void writeProperty(OutputStreamWriter writerArg, String value, boolean isKnown) throws IOException, ApiException2 {
		// With more than one stored value, each is written as its own line. With one value or
		// none, a single line is written for index 0.
		int count = this.getContext().getValueCount(value);
		if(count > 1) {
			for(int i = 0; i < count; i++) {
				this.writePropertyValue(writerArg, value, i, isKnown);
				}
			}
		else {
			this.writePropertyValue(writerArg, value, 0, isKnown);
			}
	}

	private void writePropertyValue(OutputStreamWriter writerArg, String value, int valueIndex, boolean isKnown) throws IOException, ApiException2 {
		TableAccessor context = this.getContext();
		// get base property name
		String key = value;
		// The written name is the upper-cased text after the first colon, so a prefixed name like
		// "v:tel" comes out as TEL.
		String propName = value.toUpperCase();
		int pos = propName.indexOf(':');
		if(pos > -1) {
			propName = propName.substring(pos+1);
		}
		// get store name
		if(valueIndex > 0) {
			key += "#" + (valueIndex + 1);
		}
		// check custom property
		if(!isKnown && !value.startsWith("X-")) {
			propName = "X-CUSTOM-" + propName;
		}
		// writing property name
		Vector params = new Vector();
		this.collectParameters(value, valueIndex, params);
		String propValue = context.getValue(key);
		writerArg.write(propName);
		// Each parameter adds ";NAME=escaped value" after the property name. The line then ends
		// with a colon, the property value and CRLF.
		if(params.size() > 0) {
			for(int i = 0; i < params.size(); i++) {
				CsvField param = (CsvField) params.get(i);
				writerArg.write(";");
				writerArg.write(param.value); // write parameter name
				writerArg.write("=");
				writerArg.write(param.escape()); // write parameter value
				}
			}
		// write property value
		writerArg.write(":" + propValue + VCardFormatter.LINE_SEPARATOR);
	}

	/**
	 * Adds to v every parameter stored under a key that starts with name and a colon and continues
	 * past it, taking its index-th value; e.g. name "tel", key "tel:type" gives parameter "TYPE".
	 */
	private void collectParameters(String name, int index, Vector v) {
		Enumeration keys = this.parameters.keys();
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if(key.startsWith(name + ":")) {
				Vector value = (Vector) this.parameters.get(key);
				// A list shorter than the value index adds nothing for that occurrence, and a key
				// that is just "name:" with nothing after it is skipped.
				if(index < value.size() && name.length() + 1 < key.length()) {
					CsvField param = new CsvField();
					param.value = key.substring(name.length() + 1).toUpperCase();
					param.rawValue =  (String) value.get(index);
					v.add(param);
					}
				}
			}
	}

	@Override
	public void read(InputStreamReader readerArg) throws ApiException2 {
		checkContext();
		TableAccessor context = this.getContext();
		// Kept in a field because onPut, not read, applies this flag.
		this.cardPropertyOnly = StringUtil.isTrue(context.getValue("cardpropertyonly"));
		HeaderParser parser = new HeaderParser(this);
		char[] buffer = new char[1024];
		int bytesRead = 0;
		StringBuffer readBuffer = new StringBuffer();

		try {
			// The whole input is collected first, in chunks of 1024 characters, because
			// parseHeaders takes one string.
			while((bytesRead = readerArg.read(buffer, 0, buffer.length)) > 0) {
				readBuffer.append(buffer, 0, bytesRead);
				}
			}
		catch(Exception ex) {
			// The underlying cause is replaced by a fixed message.
			throw new ApiException2("rsb:read", "Unable to read from the file.");
			}
		parser.parseHeaders(readBuffer.toString());
		if(this.error != null) {
			throw this.error; // catch error in PairCallback
		}
	}

	@Override
	public void onPut(String name, String value) {
		// The first occurrence of a name creates its Counter and each later one increments it. The
		// count becomes the key suffix, so a second EMAIL is stored under a different "email#" key
		// than the first.
		this.currentName = name.toLowerCase();
		String nameToken = name.toUpperCase();
		Counter counter;
		if(!this.cardProperties.containsKey(this.currentName)) {
			counter = new Counter();
			this.cardProperties.put(this.currentName, counter);
		}
		else {
			counter = (Counter) this.cardProperties.get(this.currentName);
			counter.increment();
			}
		TableAccessor context = this.getContext();
		Tokenizer parser = new Tokenizer();
		// Counting still happens without a context, but then nothing is stored.
		if(context == null) {
			return;
		}
		try {
			if(nameToken.equals("BEGIN")) {
				// init clears cardProperties, including the counter just made for BEGIN, so
				// numbering restarts for each card.
				this.init();
				this.buffer.append("<table>");
				context.getSelection().add("*");
			}
			else if(nameToken.equals("END")) {
				this.buffer.append("</table>");
				// The finished card is added under formattedName, with its HTML table as the
				// value.
				context.addEntry(this.formattedName, this.buffer.toString());
			}
			else if(nameToken.equals("SOURCE") || nameToken.equals("KIND") || nameToken.equals("BDAY") || nameToken.equals("ANNIVERSARY")
					|| nameToken.equals("PRODID") || nameToken.equals("REV") || nameToken.equals("UID") || nameToken.equals("VERSION")
					|| nameToken.equals("TITLE") || nameToken.equals("ROLE") || nameToken.equals("LANG") || nameToken.equals("TZ")
					|| nameToken.equals("EMAIL") || nameToken.equals("XML") || nameToken.equals("NICKNAME") || nameToken.equals("ORG")
					|| nameToken.equals("MEMBER") || nameToken.equals("RELATED") || nameToken.equals("CATEGORIES")
					|| nameToken.equals("NOTE") || nameToken.equals("URL") || nameToken.equals("FBURL") || nameToken.equals("CALADRURI")
					|| nameToken.equals("CALURI")) {
				// These plain properties are stored as given, under "name#count".
				this.addRow(context, this.currentName + "#" + counter.count, value);
			}
			else if(nameToken.equals("FN")) {
				// FN also names the card's entry at END; a later FN in the same card replaces the
				// name.
				this.formattedName = value;
				this.addRow(context, this.currentName + "#" + counter.count, value);
			}
			else if(nameToken.equals("N")) {
				// N is split on ';' into up to five fixed fields; e.g. "Doe;John" gives familyname
				// Doe and givenname John. Extra components are ignored. These keys carry no
				// counter, so a second N in a card overwrites them.
				Vector v = new Vector(5);
				parser.setDelimiter(';');
				parser.setText(value);
				while(parser.hasMore()) {
					v.add(parser.nextToken());
				}
				int c = v.size();
				if(c > 0) {
					this.addRow(context, "familyname", TextUtil.toText(v.get(0)));
					if(c > 1) {
						this.addRow(context, "givenname", TextUtil.toText(v.get(1)));
						if(c > 2) {
							this.addRow(context, "additionalnames", TextUtil.toText(v.get(2)));
							if(c > 3) {
								this.addRow(context, "honorificprefixes", TextUtil.toText(v.get(3)));
								if(c > 4) {
									this.addRow(context, "honorificsuffixes", TextUtil.toText(v.get(4)));
			}
			}
		}
		}
		}
			}
			else if(nameToken.equals("PHOTO") || nameToken.equals("LOGO") || nameToken.equals("SOUND") || nameToken.equals("KEY")) {
				// A media value whose part before the first colon is "data" is taken apart. Text
				// up to the next ';' is stored as "<name>_type#n", an optional part up to a ',' as
				// "<name>_encoding#n", and the rest as the value.
				parser.setDelimiter(':');
				parser.setText(value);
				if(parser.hasMore() && parser.nextToken().toLowerCase().equals("data"))
				{
					parser.setDelimiter(';');
					if(parser.hasMore()) {
						this.addRow(context, this.currentName + "_type#" + counter.count, parser.nextToken());
					}
					if(parser.remainder().indexOf(44) > -1) {
						parser.setDelimiter(',');
						if(parser.hasMore()) {
							this.addRow(context, this.currentName + "_encoding#" + counter.count, parser.nextToken());
			}
			}
					this.addRow(context, this.currentName + "#" + counter.count, parser.remainder());
				}
		else {
					// Any other value is stored whole, with type URI.
					this.addRow(context, this.currentName + "_type#" + counter.count, "URI");
					this.addRow(context, this.currentName + "#" + counter.count, value);
			}
			}
			else if(nameToken.equals("GENDER")) {
				String gender = "unknown";
				if(!TextUtil.isEmpty(value)) {
					// Only the first letter counts, upper-cased, so "f" or "Female" give female.
					// An empty value or an unlisted letter gives unknown.
					switch(value.toUpperCase().charAt(0))
				{
				case 'M':
							gender = "male";
							break;
						case 'F':
							gender = "female";
							break;
						case 'O':
							gender = "other";
							break;
						case 'N':
							gender = "none";
							break;
						case 'U':
							gender = "unknown";
							break;
						default:
							gender = "unknown";
							break;
					}
			}
				this.addRow(context, "gender", gender);
			}
			else if(nameToken.equals("ADR")) {
				Vector v = new Vector(5);
				parser.setDelimiter(';');
				parser.setText(value);
				while(parser.hasMore()) {
					v.add(parser.nextToken());
				}
				// Up to seven ';'-separated parts map in order to pobox, ext, street, locality,
				// region, code and country, each with the counter suffix. Missing trailing parts
				// are left out and extra parts are ignored.
				for(int i = 0; i < 7; ++i) {
					if(i < v.size()) {
						switch(i) {
							case 0:
								this.addRow(context, "adr_pobox#" + counter.count, TextUtil.toText(v.get(i)));
								break;
							case 1:
								this.addRow(context, "adr_ext#" + counter.count, TextUtil.toText(v.get(i)));
								break;
							case 2:
								this.addRow(context, "adr_street#" + counter.count, TextUtil.toText(v.get(i)));
								break;
							case 3:
								this.addRow(context, "adr_locality#" + counter.count, TextUtil.toText(v.get(i)));
								break;
							case 4:
								this.addRow(context, "adr_region#" + counter.count, TextUtil.toText(v.get(i)));
								break;
							case 5:
								this.addRow(context, "adr_code#" + counter.count, TextUtil.toText(v.get(i)));
								break;
							case 6:
								this.addRow(context, "adr_country#" + counter.count, TextUtil.toText(v.get(i)));
								break;
			}
					}
		}
			}
			else if(nameToken.equals("TEL")) {
				parser.setText(value);
				parser.setDelimiter(':');
				// A leading scheme such as "tel:" is dropped. If "ext" appears, as in
				// "+1-555-0100;ext=12", the part before ';' becomes tel and the text after '='
				// becomes ext, both numbered with the counter.
				if(TextUtil.toText(value).indexOf(':') > -1) {
					parser.nextToken();
				}
				String telValue = TextUtil.toText(parser.remainder());
				if(telValue.indexOf("ext") > -1) {
					parser.setDelimiter(';');
					String origValue = parser.nextToken();
					parser.setDelimiter('=');
					parser.nextToken();
					this.addRow(context, "ext#" + counter.count, TextUtil.toText(parser.remainder()));
					telValue = origValue;
			}
				this.addRow(context, "tel#" + counter.count, telValue);
			}
			else if(nameToken.equals("IMPP")) {
				parser.setDelimiter(':');
				parser.setText(value);
				// The part before the first colon is stored as the protocol and the next part as
				// the handle.
				this.addRow(context, "impp_protocol#" + counter.count, TextUtil.toText(parser.nextToken()));
				this.addRow(context, "impp#" + counter.count, TextUtil.toText(parser.nextToken()));
			}
			else if(nameToken.equals("GEO")) {
				this.addRow(context, "geo#" + counter.count, TextUtil.toText(value));
			}
			else if(nameToken.equals("CLIENTPIDMAP")) {
				parser.setDelimiter(';');
				parser.setText(value);
				// Stored as "clientpidmap_<first part>" with the second part as its value, and no
				// counter suffix.
				this.addRow(context, this.currentName + "_" + TextUtil.toText(parser.nextToken()), TextUtil.toText(parser.nextToken()));
			}
			else
			{
				// Other names are kept under their upper-cased name with a counter, unless
				// cardpropertyonly was set.
				if(!this.cardPropertyOnly) {
					this.addRow(context, nameToken + "#" + counter.count, value);
			}
		}
		}
		catch(ApiException2 ex) {
			// Stored rather than thrown, since this callback method cannot throw it.
			this.error = ex;
		}
	}

	private void addRow(TableAccessor context, String name, String value) {
		try {
			// Empty values add neither a table row nor a context value. Non-empty values go into
			// the HTML unchanged.
			if(!TextUtil.isEmpty(value)) {
				this.buffer.append("<tr><td>");
				this.buffer.append(name);
				this.buffer.append("</td><td>");
				this.buffer.append(value);
				this.buffer.append("</td></tr>");
				context.setValue(name, value);
			}
		}
		catch(ApiException2 ex) {
			this.error = ex;
		}
	}

	@Override
	public void onRemove(String name, String value)	 {
		TableAccessor context = this.getContext();
		if(context != null) {
			Counter counter = (Counter) this.cardProperties.get(this.currentName);
			try {
				context.setValue(this.currentName + "_" + name + "#" + counter.count, value);
			}
			catch (ApiException2 ex) {
				this.error = ex;
		}
		}
	}

} // end class
