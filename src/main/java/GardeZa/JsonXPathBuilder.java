/*
 * Builds an in-memory JSON tree of FormatOptions nodes from slash-separated paths with optional
 * [n] index predicates, then renders it with toString. Each addPath call walks its path from the
 * root list, reusing nodes whose names match and creating objects, arrays or values as it goes.
 * The shared current field marks the node reached, addIndexedPath continues that walk through
 * array positions, and current is cleared when a path ends or fails. JSON text given as a value
 * can be parsed and expanded into one addPath call per scalar.
 */
package GardeZa;

import java.util.Iterator;
import java.util.Vector;

public class JsonXPathBuilder
{
	/**
	 * Top-level nodes in insertion order; toString renders them one after another.
	 */
	private Vector roots;
	/**
	 * Cursor shared by addPath and addIndexedPath during one path; null between calls so each path
	 * starts at the roots.
	 */
	private FormatOptions current;
	protected boolean stripRow = false;
	protected boolean pretty = true;
	/**
	 * When true, values starting with '[' or '{' are parsed as JSON and expanded into nodes.
	 */
	protected boolean parseJsonValues = false;
	/**
	 * When true, setting a leaf on a node that has children, or adding parsed JSON at a path,
	 * first empties the existing node.
	 */
	protected boolean replaceExisting = false;
	private StringBuilder output = new StringBuilder();
	private String rootName = "";
	protected StringBuilder buffer = new StringBuilder(1024);
	protected Vector<Integer> indexes = new Vector<Integer>();

	public JsonXPathBuilder()
	{
		roots = new Vector();
	}

	/**
	 * Adds each path with the value at the same position; unequal sizes leave the builder empty,
	 * and a failing pair is skipped while the rest are still added. Null entries become empty
	 * strings.
	 */
	public JsonXPathBuilder(Vector paths, Vector values)
	{
		this.roots = new Vector();

		if (paths.size() != values.size())
		{
			return;
		}

		for (int c = 0; c < paths.size(); c++)
		{
			try
			{
				String path = StringUtil2.defaultString((String) paths.get(c), "");
				String value = StringUtil2.defaultString((String) values.get(c), "");
				addPath(path, value);
			}
			catch(Exception ex)
			{
			}
		}
	}

	public void setPretty(boolean b)
	{
		this.pretty = b;
	}

	public void setParseJsonValues(boolean c)
	{
		this.parseJsonValues = c;
	}

	public void setReplaceExisting(boolean d)
	{
		this.replaceExisting = d;
	}

	public void setStripRow(boolean a)
	{
		this.stripRow = a;
	}

	public void addPath(String path) throws ApiException2
	{
		addPath(path, "");
	}

	public void addPath(String path, String value) throws ApiException2
	{
		addPath(path, value, FormatOptions.VALUE_DEFAULT);
	}

	public void addPath(String path, String value, int type) throws ApiException2
	{
		try
		{
			// JSON text values are expanded into nodes instead of being stored as a single value
			if (parseJsonValues && type == FormatOptions.VALUE_DEFAULT && value.trim().length() > 0 &&
				(value.trim().charAt(0) == '[' || value.trim().charAt(0) == '{'))
			{
				// Empties any node already at the path so the parsed content replaces its
				// children.
				if (replaceExisting)
				{
					validatePath(path);
				}

				JsonReader reader = new JsonReader();
				reader.setOption("StringProcessingOptions=1");
				reader.setJson(value);
				reader.parse();
				// The walk starts at the reader root "$" and maps each scalar back onto the given
				// path, e.g. {"a":[x,y]} at /r becomes /r/a[0] and /r/a[1].
				addJsonValues(reader, "$", path);
				return;
			}

			path = JsonMapperBase.normalizePath(path);

			if (this.stripRow)
			{
				// Row steps become array indexes: /a/Row[2]/b turns into /a[2]/b, and /a/Row/b
				// into /a[0]/b.
				path = StringUtil2.replaceText(StringUtil2.replaceText(path, "/Row[", "["), "/Row", "[0]");
			}

			String[] portions = StringUtil2.splitPath(path, false, '/', true);

			for (int c = 0; c < portions.length; c++)
			{
				String portion = portions[c];

				// Empty portions, such as the one before a leading slash, are skipped.
				if (portion.equals(""))
				{
					continue;
				}

				if (portion.indexOf('/') >= 0)
				{
					// A slash kept inside a portion is written back with a backslash before it.
					portion = portion.replaceAll("/", "\\\\" + "/");
				}

				boolean last = (c == portions.length - 1);
				String portionName = stripPredicate(portion);
				int[] indexes = { -1 };
				// Only a predicate after a name counts; a portion starting with '[' keeps index -1
				// and an empty name.
				if (portion.indexOf('[') > 0)
				{
					indexes = parsePredicates(portion);
				}

				// Indexed portions become arrays, the final plain portion becomes a value, and
				// other portions become objects.
				int defaultType = FormatOptions.TYPE_OBJECT;
				if (indexes[0] >= 0)
				{
					defaultType = FormatOptions.TYPE_ARRAY;
				}
				else if (last)
				{
					defaultType = FormatOptions.TYPE_VALUE;
				}

				String defaultValue = "";
				if (last)
				{
					// JSON-looking text is stored trimmed; any other value is stored as given.
					if (!StringUtil2.isBlank(value) && value.trim().length() > 0 &&
						(value.trim().charAt(0) == '[' || value.trim().charAt(0) == '{'))
					{
						defaultValue = value.trim();
					}
					else
					{
						defaultValue = value;
					}
				}

				// First portion: reuse the root with the same name or append a new one.
				if (current == null)
				{
					Iterator i = this.roots.iterator();
					while (i.hasNext())
					{
						FormatOptions root = (FormatOptions) i.next();
						if (root.getName().equals(portionName))
						{
							this.current = root;
							break;
						}
					}

					if (current == null)
					{
						this.current = new FormatOptions(defaultType, portionName, "");
						this.roots.add(this.current);
					}

					if (indexes[0] >= 0)
					{
						this.current.setType(FormatOptions.TYPE_ARRAY);
						addIndexedPath(indexes, last, defaultType, defaultValue, type);
					}
					else if (last)
					{
						// A root receives the leaf value only when it has no children, so an
						// existing object is left unchanged here.
						if (this.current.getChildren().size() == 0)
						{
							this.current.setType(defaultType);
							this.current.setValue(defaultValue);
						}
					}
					else
					{
						this.current.setType(FormatOptions.TYPE_OBJECT);
					}
				}
				else
				{
					boolean found = false;
					FormatOptions check = null;
					int foundIndex = -1;

					// Takes the first child with a matching name; later duplicates are never
					// reached.
					for (int i = 0; !found && i < this.current.getChildren().size(); i++)
					{
						check = this.current.getChild(i);
						if (check.getName().equals(portionName))
						{
							found = true;
							foundIndex = i;
						}
					}

					if (!found)
					{
						if (defaultType == FormatOptions.TYPE_ARRAY)
						{
							FormatOptions indexCheck = new FormatOptions(FormatOptions.TYPE_ARRAY, portionName, "");
							this.current.addChild(indexCheck);
							this.current = indexCheck;
							addIndexedPath(indexes, last, defaultType, defaultValue, type);
						}
						else
						{
							FormatOptions newItem =
								new FormatOptions(defaultType, portionName, last ? defaultValue : "", last ? type : FormatOptions.VALUE_DEFAULT);
							this.current.addChild(newItem);
							this.current = newItem;
						}
					}
					else if (indexes[0] >= 0)
					{
						this.current = this.current.getChild(foundIndex);
						addIndexedPath(indexes, last, defaultType, defaultValue, type);
					}
					else
					{
						this.current = this.current.getChild(foundIndex);

						if (last)
						{
							if (this.current.getChildren().size() == 0)
							{
								this.current.setType(defaultType);
								this.current.setValue(defaultValue);
							}
							else
							{
								// Without replaceExisting a node with children keeps them and
								// receives no value.
								if (this.replaceExisting)
								{
									this.current.clear();
									this.current.setType(defaultType);
									this.current.setValue(defaultValue);
								}
							}
						}
					}
				}
			}

			// Reset so the next call starts again from the roots.
			this.current = null;
		}
		catch(ApiException2 e)
		{
			// The cursor is reset before rethrowing so a failed path does not affect the next one.
			this.current = null;
			throw new XmlWriterException("Error adding XPath: " + e.getMessageText());
		}
	}

	/**
	 * Empties every root, then the root list, and nulls the cursor and rootName.
	 */
	public void clear() throws ApiException2
	{
		int c = 0;

		for (c = 0; c < this.roots.size(); c++)
		{
			FormatOptions item = (FormatOptions) this.roots.get(c);
			item.clear();
		}

		this.roots.clear();
		this.current = null;
		this.rootName = null;
		this.output.setLength(0);
	}

	// Clears the node at the given path, if it already exists
	private void validatePath(String path) throws ApiException2
	{
		// Follows the same name and index rules as addPath but creates nothing; it returns at the
		// first missing name or at an index at or past the child count, leaving the tree
		// unchanged.
		path = JsonMapperBase.normalizePath(path);

		if (this.stripRow)
		{
			path = StringUtil2.replaceText(StringUtil2.replaceText(path, "/Row[", "["), "/Row", "[0]");
		}

		String[] portions = StringUtil2.splitPath(path, false, '/', true);

		FormatOptions current = null;

		for (int c = 0; c < portions.length; c++)
		{
			String portion = portions[c];

			if (portion.equals(""))
			{
				continue;
			}

			if (portion.indexOf('/') >= 0)
			{
				portion = portion.replaceAll("/", "\\" + "/");
			}

			boolean last = (c == portions.length - 1);
			String portionName = stripPredicate(portion);
			int[] indexes = { -1 };
			if (portion.indexOf('[') > 0)
			{
				indexes = parsePredicates(portion);
			}

			if (current == null)
			{
				Iterator i = this.roots.iterator();
				while (i.hasNext())
				{
					FormatOptions root = (FormatOptions) i.next();
					if (root.getName().equals(portionName))
					{
						current = root;
						break;
					}
				}

				if (current == null)
				{
					return;
				}

				if (indexes[0] >= 0)
				{
					// Each predicate descends one level, e.g. a[1][0] takes child 1, then that
					// child's child 0.
					for (int x = 0; x < indexes.length; x++)
					{
						if (indexes[x] >= current.getChildren().size())
						{
							return;
						}
						current = current.getChild(indexes[x]);
					}
				}
			}
			else
			{
				boolean found = false;
				FormatOptions check = null;
				int foundIndex = -1;

				for (int i = 0; !found && i < current.getChildren().size(); i++)
				{
					check = current.getChild(i);
					if (check.getName().equals(portionName))
					{
						found = true;
						foundIndex = i;
					}
				}

				if (found)
				{
					current = current.getChild(foundIndex);

					if (indexes[0] >= 0)
					{
						for (int x = 0; x < indexes.length; x++)
						{
							if (indexes[x] >= current.getChildren().size())
							{
								return;
							}
							current = current.getChild(indexes[x]);
						}
					}
				}
				else
				{
					return;
				}
			}

			if (last)
			{
				current.clear();
			}
		}
	}

	/**
	 * Adds each scalar under the matching xpath and recurses into nested arrays and objects. The
	 * switch reads the container's type, which is why the reader path is reset to the container
	 * after each child.
	 */
	private void addJsonValues(JsonReader reader, String path, String xpath) throws ApiException2
	{
		reader.setPath(path);
		int count = reader.getCount();

		for (int c = 0; c < count; c++)
		{
			// 1 = array, 0 = object
			switch (reader.getType())
			{
			// Array elements extend both paths with the position c, e.g. $.[2] and xpath[2].
			case 1:
				String arrayPath = path + ".[" + c + "]";
				reader.setPath(arrayPath);
				if (reader.getType() == 1 || reader.getType() == 0)
				{
					addJsonValues(reader, arrayPath, xpath + "[" + c + "]");
				}
				else
				{
					addPath(xpath + "[" + c + "]", reader.getValue(), mapType(reader.getType()));
				}
				break;

			case 0:
				// Object members are selected by position, then addressed by name: $.name on the
				// reader side, xpath/name on the output side.
				reader.setPath(path + ".[" + c + "]");
				String objectPath = path + "." + reader.getName();

				if (reader.getType() == 1 || reader.getType() == 0)
				{
					addJsonValues(reader, objectPath, xpath + "/" + reader.getName());
				}
				else
				{
					addPath(xpath + "/" + reader.getName(), reader.getValue(), mapType(reader.getType()));
				}
				break;
			}

			reader.setPath(path);
		}
	}

	/**
	 * Maps reader scalar types 2-5 to string, number, boolean and null value types; any other type
	 * keeps the default.
	 */
	private int mapType(int readerType)
	{
		switch (readerType)
		{
		case 2:
			return FormatOptions.VALUE_STRING;
		case 3:
			return FormatOptions.VALUE_NUMBER;
		case 4:
			return FormatOptions.VALUE_BOOLEAN;
		case 5:
			return FormatOptions.VALUE_NULL;
		default:
			return FormatOptions.VALUE_DEFAULT;
		}
	}

	/**
	 * Appends null-valued placeholders until the node has index children, so the next element
	 * added lands at that index. Example: with 1 child and index 3, placeholders go at 1 and 2;
	 * nothing is added when the node already has that many.
	 */
	private void padChildren(FormatOptions current, int index, int defaultType) throws ApiException2
	{
		int start = current.getChildren().size();
		FormatOptions newItem = null;

		for (int c = start; c < index; c++)
		{
			newItem = new FormatOptions(defaultType, "", null, FormatOptions.VALUE_NULL);
			current.addChild(newItem);
		}
	}

	/**
	 * Continues the walk from the node current points to, one array level per predicate, padding
	 * gaps and creating or updating elements; current ends on the element reached.
	 */
	private void addIndexedPath(int[] indexes, boolean last, int defaultType, String defaultValue, int type)
		throws ApiException2
	{
		int c = 0;
		FormatOptions newItem = null;

		// Turn the current node into an array whose first element holds its previous content
		if (this.current.getType() != FormatOptions.TYPE_ARRAY)
		{
			newItem = null;

			// A value node keeps its value and value type in the new first element; any other node
			// passes its children to an object element.
			if (this.current.getType() == FormatOptions.TYPE_VALUE)
			{
				newItem = new FormatOptions(FormatOptions.TYPE_VALUE, "", this.current.getValue(), this.current.getValueType());
			}
			else
			{
				newItem = new FormatOptions(FormatOptions.TYPE_OBJECT, "", "", FormatOptions.VALUE_DEFAULT, this.current.getChildren());
			}

			this.current.setType(FormatOptions.TYPE_ARRAY);
			this.current.clear();
			this.current.addChild(newItem);
			newItem = null;
		}

		for (c = 0; c < indexes.length; c++)
		{
			// Padding uses value nodes at the final index of a leaf path, objects at the final
			// index of an inner portion, and defaultType at outer levels of a multi-index
			// predicate.
			if (last)
			{
				padChildren(this.current, indexes[c], (c == (indexes.length - 1)) ? FormatOptions.TYPE_VALUE : defaultType);
			}
			else
			{
				padChildren(this.current, indexes[c], (c == (indexes.length - 1)) ? FormatOptions.TYPE_OBJECT : defaultType);
			}

			// After padding, an index equal to the child count means a new element is appended; a
			// smaller index reuses the existing element.
			if (indexes[c] == current.getChildren().size())
			{
				newItem = null;
				if (c == (indexes.length - 1))
				{
					if (last)
					{
						// With a null value that is not typed null, no element is created and
						// current stays on the array.
						if (defaultValue != null || type == FormatOptions.VALUE_NULL)
						{
							newItem = new FormatOptions(FormatOptions.TYPE_VALUE, "", defaultValue, type);
						}
					}
					else
					{
						newItem = new FormatOptions(FormatOptions.TYPE_OBJECT, "", "");
					}
				}
				else
				{
					newItem = new FormatOptions(defaultType, "", "");
				}

				if (newItem != null)
				{
					this.current.addChild(newItem);
					this.current = newItem;
				}
			}
			else
			{
				this.current = this.current.getChild(indexes[c]);

				if (c == (indexes.length - 1))
				{
					if (last)
					{
						// An existing element receives the value only if it has no children.
						if (this.current.getChildren().size() == 0)
						{
							this.current.setType(FormatOptions.TYPE_VALUE);
							this.current.setValue(defaultValue);
							this.current.setValueType(type);
						}
					}
					else
					{
						this.current.setType(FormatOptions.TYPE_OBJECT);
					}
				}
				else
				{
					this.current.setType(FormatOptions.TYPE_ARRAY);
				}
			}
		}
	}

	public void setRootName(String j)
	{
		this.rootName = j;
	}

	public void onStart(String path)
	{
	}

	public void onEnd(String path)
	{
	}

	public void onReset(String path)
	{
	}

	/**
	 * Splits the portion at ']' and parses the text after each '[' as an index, one entry per
	 * piece; a non-numeric predicate raises an error. Without ']' the result is {-1}, meaning no
	 * index.
	 */
	private int[] parsePredicates(String xpath) throws ApiException2
	{
		int[] indexes = null;

		if (xpath.indexOf(']') > 0)
		{
			String[] indexRefs = StringUtil2.splitPath(xpath, true, ']');

			indexes = new int[indexRefs.length];
			int indexStart = 0;

			for (int i = 0; i < indexRefs.length; i++)
			{
				try
				{
					indexStart = indexRefs[i].indexOf('[');
					indexes[i] = StringUtil2.parseIndex(indexRefs[i].substring(indexStart + 1));
				}
				catch(Exception ex)
				{
					throw new ApiException2("JsonWriter Error",
											"Illegal XPath, predicate only supports indicies. XPath=" + xpath);
				}
			}
		}
		else
		{
			indexes = new int[] { -1 };
		}

		return indexes;
	}

	/**
	 * Returns the name before the first '[', or the whole text when there is none.
	 */
	private String stripPredicate(String xpath)
	{
		int index = xpath.indexOf('[');

		if (index >= 0)
		{
			return xpath.substring(0, index);
		}
		else
		{
			return xpath;
		}
	}

	/**
	 * Renders all roots into the shared buffer; output that is exactly an empty array or object
	 * becomes an empty string.
	 */
	@Override
	public String toString()
	{
		output.setLength(0);

		int next = 0;

		for (next = 0; next < roots.size(); next++)
		{
			FormatOptions root = (FormatOptions) roots.get(next);
			root.render("", output, this.pretty);
		}

		if (output.toString().equals("[]") || output.toString().equals("{}"))
		{
			return "";
		}
		else
		{
			return output.toString();
		}
	}

	/**
	 * Sample run: adds one path with an empty value and prints the rendering, or the error text.
	 */
	public static void main(String[] args)
	{
		try
		{
			JsonXPathBuilder builder = new JsonXPathBuilder();
			builder.addPath("/prim", "");
			System.out.println(builder.toString());
		}
		catch(ApiException2 ae)
		{
			System.out.println(ae.getMessageText());
		}
	}
}
