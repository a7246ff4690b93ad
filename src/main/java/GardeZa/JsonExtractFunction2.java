/*
 * Implements JSON_EXTRACT(json, jsonpath). evaluate first rewrites the JSONPath into a
 * slash-separated path, caching the result per path string, then runs a DefaultSession parser with
 * this object as its listener. The onStart and onEnd callbacks build a FormatOptions tree under
 * root with lowercased key names, using current as the cursor; onValue holds the latest scalar in
 * value and valueType until onEnd stores it. extractValues then walks the tree one segment at a
 * time, selectChild applies bracket indexes and nodeValue renders the match. The parse state lives
 * in instance fields, so one instance handles one evaluation at a time.
 */
package GardeZa;

import java.util.Hashtable;

public class JsonExtractFunction2 implements Formatter2, JsonEventListener {
    String source;
    DefaultSession jsonParser;
    FormatOptions root;
    String value = null;
    int valueType=FormatOptions.VALUE_RAW;
    FormatOptions current = null;
    /**
     * Shared monitor guarding the fill of pathCache below.
     */
    private static final String EMPTY_LOCK = "";
    /**
     * Maps each raw path argument to its normalized form; this class never removes entries.
     */
    private static Hashtable<String, String> pathCache = new Hashtable<String, String>();

    @Override
    public String getDescription() {
        return "<rsb:info title='JSON_EXTRACT(json, jsonpath)' desc='Selects a value in json according to the JSONPath expression. The JSONPath must be a string constant. Returns the value in JSON string format.'>" +
    		   "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
        		"<input name='json' desc='The JSON document to extract.' required='true'/>" +
                "<input name='jsonpath' desc='The JSONPath used to select the nodes. The value of the nodes selected will be returned in a token-separated list.' required='true'/>" +
        		"<output desc='Selects a value in JSON according to the JSONPath expression. The jsonpath parameter must be a string constant. Returns the value in JSON string format.' xsi:type='string'/>" +
                "</rsb:info>";
    }

    @Override
    public String evaluate(String[] args)  throws ApiException2 {
    	// Fewer than two arguments is an error, while a null json simply yields null.
    	if (args.length < 2)
    		throw ErrorFactory.create("JSON_EXTRACT", "You must set at least two parameters.");
    	
    	if (args[0] == null)
    		return null;

		String json = args[0];
		String path = args[1];

		if (json == null)
			return json;
		
		// The cache is checked again inside the lock so that two threads missing the cache do not
		// both build the same entry.
		if (!pathCache.containsKey(path)) {
			synchronized (JsonExtractFunction2.EMPTY_LOCK) {
				if (!pathCache.containsKey(path)) {
					String jp = path;
					
					// A leading $ or x is dropped, as is a leading /json segment; for example,
					// $.store.book[0] becomes .store.book[0].
					if (jp.startsWith("$"))
						jp = path.substring(1);
					else if (jp.startsWith("x."))
						jp = path.substring(1);
					else if (jp.startsWith("/json") && (jp.length() == 5 || jp.charAt(5) == '/' || jp.charAt(5) == '['))
						jp = path.substring(5);
					
					if (jp.startsWith("/"))
						jp = jp.substring(1);
					StringBuilder npath = new StringBuilder("/");
					boolean inBracket = false;
					StringBuilder nextpath = new StringBuilder();

					// lc holds the previous character, so a quoted key such as ['1'] becomes the
					// name segment 1 instead of the index [1].
					char lc = '/';
					// Dots become slashes outside brackets. A bracketed number, last() form, @
					// filter or * stays as [..] on the current segment, while any other bracket
					// content becomes its own segment. Tracing .store.book[0].title, npath grows
					// to /store, then /store/book, then /store/book[0] and finally
					// /store/book[0]/title.
					for (int i = 0; i < jp.length(); i++) {
						if (jp.charAt(i) == '.') {
							if (inBracket) {
								nextpath.append(".");
							}
							else if (npath.charAt(npath.length() - 1) != '/')
								npath.append("/");
						}
						else if (jp.charAt(i) == '[') {
							inBracket = true;
							nextpath.setLength(0);
						}
						else if (inBracket && jp.charAt(i) == '\'') {
							// quotes inside brackets are dropped
						}
						else if (jp.charAt(i) == ']') {
							inBracket = false;
							String prop = nextpath.toString();

							// diff rules for strings vs. numbers
							if (lc != '\'' && (StringUtil2.isNumeric(prop) || prop.startsWith("last()") || prop.startsWith("@") || prop.equals("*")))
								npath.append("[").append(nextpath).append("]");
							else {
								if (npath.charAt(npath.length() - 1) != '/')
									npath.append("/");
								npath.append(prop);
							}
						}
						else if (inBracket) {
							nextpath.append(jp.charAt(i));
						}
						else
							npath.append(jp.charAt(i));

						lc = jp.charAt(i);
					}

					if (npath.toString().equals("/")) {
						npath.setLength(0);
						npath.append("/*");
					}

					pathCache.put(path, npath.toString());
				}
			}
		}
	
		this.root = null;

		
		this.current = null;
		jsonParser = new DefaultSession(this);
		DefaultSession jsonParser = this.jsonParser;
		jsonParser.setBuildTree(false);
		jsonParser.config("CacheContent=False");
		jsonParser.config("FireEventsOnBrackets=True");
		// Parsing fires the onStart, onValue and onEnd callbacks that rebuild root; if no start
		// event arrives, root stays null and the result is null.
		jsonParser.setAndReset(json);
		if (root == null)
			return  null;

		// The path is lowercased to match the lowercased key names that onStart stores, then split
		// at slashes.
		String[] paths = StringUtil2.split(pathCache.get(path).toLowerCase(), true, "/");
		String ret = null;
		try {
			ret = extractValues(root, paths, 0);
		} catch (ApiException2 ex) { return  null;}
		if (ret == null) {
			return  null;
		}
		return ret;

	}

	/**
	 * Matches paths[pos] against the children of c and returns the rendered value of the node
	 * reached by the last segment, or null when nothing matches. Any bracket part is split off
	 * into indexPos and applied by selectChild to the matched child.
	 */
	private String extractValues(FormatOptions c, String[] paths, int pos) throws ApiException2 {
		if (paths == null || paths.length == 0 || pos > paths.length) {
			return null;
		}
		String ret = null;
		String p = paths[pos];
		String indexPos = "";

		if (p.indexOf('[') >= 0) {
			try {
				indexPos = p.substring(p.indexOf('[') + 1, p.indexOf(']')).toLowerCase().trim();
				// last() forms have their spaces removed and must be last() on its own or followed
				// by a minus sign, as in last()-1.
				if (indexPos.startsWith("last()")) {
					indexPos = StringUtil2.replace(indexPos, " ", "");
					if (indexPos.length() > 6 && indexPos.charAt(6) != '-')
						throw new ApiException2("JSON_EXTRACT", "Invalid index value specified.");
				}
			}
			catch (Exception ex) {
				throw new ApiException2("JSON_EXTRACT", "Invalid index value specified.");
			}
			p = p.substring(0, p.indexOf('['));
		}

		// * compare against an element
		if (pos == 0 && ((p.equals("*") && c.getType() == FormatOptions.TYPE_ARRAY) || (p.length() == 0 && indexPos.length() > 0))) {
			// At the first segment, a * on an array or a bare [index] selects the child of c
			// directly, without matching a name.
			FormatOptions n = selectChild(c, indexPos);
			if (paths.length == 1)
				return nodeValue(n);

			String s = extractValues(n, paths, pos + 1);
			if (s != null) {
				if (ret != null) {
					ret += s;
				}
				else
					ret = s;
			}
		}
		else {

			boolean done = false;
			// A named segment stops at the first child whose name matches, or at any child when
			// the segment is *. An array of objects is searched element by element with the same
			// pos, and results from several elements are joined with commas, so a name matched in
			// two objects gives v1,v2.
			for (int i = 0; !done && i < c.getChildren().size(); i++) {
				// * compare against the attributes
				if (c.getType() == FormatOptions.TYPE_ARRAY && c.getChildren().get(i).getType() == FormatOptions.TYPE_OBJECT) {
					String s = extractValues(c.getChildren().get(i), paths, pos);
					if (s != null && ret != null && ret.length() > 0)
						ret += ",";

					if (s != null) {
						if (ret != null) {
							ret += s;
						}
						else
							ret = s;
					}
				}
				else if (!p.equals(c.getChildren().get(i).getName()) && !p.equals("*"))
				;
				else {
					done = true;
					// The index applies to the matched child, so name[2] takes the third element
					// of name's array.
					c = selectChild(c.getChildren().get(i), indexPos);

					if (pos == paths.length - 1) {
						return nodeValue(c);
					}
					else {
						String s = extractValues(c, paths, pos + 1);
						if (s != null) {
							if (ret != null) {
								ret += s;
							}
							else
								ret = s;
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * An empty or * index leaves c unchanged. Otherwise the index is zero-based, and last()-n
	 * counts back from the last child; with 5 children, last()-1 gives 4 - 1 = 3. Unparsable or
	 * out-of-range indexes throw.
	 */
	private FormatOptions selectChild(FormatOptions c, String indexPos) throws ApiException2 {
		if (!StringUtil2.isNullOrEmpty(indexPos) && !indexPos.equals("*")) {
			int child = -1;
			if (indexPos.startsWith("last()")) {
				child = c.getChildren().size() - 1;

				if (indexPos.length() > 6) {
					try {
						child -= StringUtil2.parseInt(indexPos.substring(7));
					}
					catch (Exception ex) {
						throw new ApiException2("JSON_EXTRACT", "Invalid index value specified.");
					}
				}
			}
			else {
				try {
					child = StringUtil2.parseInt(indexPos);
				}
				catch (Exception ex) {
					throw new ApiException2("JSON_EXTRACT", "Invalid index value specified.");
				}
			}
			if (child < 0 || child >= c.getChildren().size())
				throw new ApiException2("JSON_EXTRACT", "Invalid index value specified.");

			c = c.getChild(child);
		}
		return c;
	}

	/**
	 * Scalars return their text, and objects or arrays of objects return their form serialized by
	 * writeTo. Arrays of scalars give a comma-joined list such as 1,2,3, an empty array gives an
	 * empty string, and any other node type gives null.
	 */
	private String nodeValue(FormatOptions c) throws ApiException2 {
		String ret = null;
		if (c.getType() == FormatOptions.TYPE_VALUE) {
			if (ret == null)
				ret = "";
			ret += c.getValue();
		}
		else if (c.getType() == FormatOptions.TYPE_OBJECT) {
			if (ret == null)
				ret = "";
			StringBuilder sb = new StringBuilder();
			c.writeTo("", sb, false);
			ret += sb.toString();
		}
		else if (c.getType() == FormatOptions.TYPE_ARRAY) {
			if (ret == null)
				ret = "";

			if (c.getChildren() .size() > 0) {
				if (c.getChild(0).getType() == FormatOptions.TYPE_VALUE) {
					for (FormatOptions ch: c.getChildren()){
						if (ret.length() > 0)
							ret += ",";
						ret += ch.getValue();
					}
				}
				else {
					StringBuilder sb = new StringBuilder();
					c.writeTo("", sb, false);
					ret += sb.toString();
				}
			}
		}
		else
			return null;

		return ret;
	}

	public void processBytes(byte[] value) {
		onValue(StringUtil2.bytesToString(value));
	}

	@Override
	public void onValue(String value) {
		// A value wrapped in double quotes is stored without the quotes as VALUE_STRING, anything
		// else as VALUE_RAW, and escapes are resolved afterwards. For example, "abc" becomes abc
		// as a string, while 12 stays raw.
		if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
			valueType = FormatOptions.VALUE_STRING;
			value = value.substring(1, value.length() - 1);
		}
		else
			valueType = FormatOptions.VALUE_RAW;
		this.value = StringUtil2.unescape(value);
	}

	@Override
	public void onEnd(String n) {
		try {
			// An end event with an empty name adds the pending scalar as an unnamed value child of
			// current. A closing } whose parent is an array steps back up to that array. Any other
			// name finishes the node opened by onStart, stores the pending value in it and returns
			// to its parent.
			if (StringUtil2.isNullOrEmpty(n))
				current.addChild(new FormatOptions(FormatOptions.TYPE_VALUE, "", value, valueType));
			else if (n.equals("}")) {
				if (current.getParent() != null && current.getParent().getType() == FormatOptions.TYPE_ARRAY)
					current = current.getParent();
			}
			else if (n.equals("}")) {
				;
			}
			else if (n.equals("]")) {
				;
			}
			else {
				current.setValueType(valueType);
				current.setValue(value);
				current = current.getParent();
			}
		}
		catch (ApiException2 e) {
		}
	}

	@Override
	public void onStart(String n) {
		try {
			// The first start event, whatever its name, creates the root object named json.
			if (current == null) {
				root = new FormatOptions(FormatOptions.TYPE_OBJECT, "json", "");
				current = root;
			}
			else if (n.equals("[")) { 
				// An opening bracket retypes the node just opened, so a key whose value is a list
				// becomes an ARRAY node; an object inside an array gets its own unnamed child node
				// instead.
				current.setType(FormatOptions.TYPE_ARRAY);
			}
			else if (n.equals("{")) {
				if (current.getType() == FormatOptions.TYPE_ARRAY) {
					FormatOptions newCurrent = new FormatOptions(FormatOptions.TYPE_OBJECT);
					newCurrent.setParent(current);
					current.addChild(newCurrent);
					current = newCurrent;
				}
				else
					current.setType(FormatOptions.TYPE_OBJECT);
			}
			else {
				// Any other start event is a key: a new child is opened under current, with its
				// name lowercased, and stays current until its onEnd.
				FormatOptions newCurrent = new FormatOptions(FormatOptions.TYPE_VALUE, n.toLowerCase());
				newCurrent.setParent(current);
				current.addChild(newCurrent);
				current = newCurrent;
			}
		}
		catch (ApiException2 e) {
		}
	}

    /**
     * The remaining listener callbacks are not needed for extraction and do nothing.
     */
    @Override
    public void onNumber(int type, String s) {}
    @Override
    public void onKey(String n) {}
    @Override
    public void onString(String s) {}

	public void onTypedNumber(int type, String s) {}
	public void onNamedInt(String name, int type, String s) {}
	public void onTypedString(int type, String s) {}
	public void onNamedString(String name, String value) {}
	public void onNamedFlags(String name, boolean[] flags) {}
	public void onNamedRecord(String name, String ip, String flags, String seq, String ack, boolean result) {}
	public void onNamedIntPair(String name, int type, String s) {}
	public void onText(String parsed) {}
	public void onBytesRecord(byte[] challenge, String data, String random, String csprng, boolean[] flags) {}
}
