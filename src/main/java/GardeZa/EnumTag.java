/*
 * Implements an enumeration tag that runs its child handlers once per item, taking items from a
 * numeric or character range, a separated list, or the attributes of an item matched by name,
 * wildcard or namespace. Settings come as Expressions, either from the element's attributes or
 * from strings, and are evaluated against the RequestContext on each run. enumerate pushes a
 * reusable item that holds per-pass attributes such as _value, _index and _separator, and calls
 * emitSeparatedItem once per pass. The FirstTag handler runs before the first pass and the
 * LastNode handler after the last. generate writes equivalent code through a CodeWriter instead of
 * running the tag.
 */
package GardeZa;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class EnumTag implements CallStep, CipherCallback
{
	private Expression item;
	private Expression attrSource;
	private Expression ns; 
	private Expression separator;
	private Expression listSeparator = null;
	private Expression recurse = null;
	private Expression list = null;
	private Expression range = null;

	/**
	 * When true, a multi-valued attribute in wildcard mode gives one pass per value instead of one
	 * pass with the values joined.
	 */
	private boolean expand = false;

	/**
	 * Null when the tag is built by the string constructor; execChildren then runs nothing and
	 * generateCode skips markSource.
	 */
	private Element node;

	private FirstTag delegate = null;
	private LastNode last = null;

	/**
	 * Created on the first enumerate and reused on later runs; it is reset before and after each
	 * run.
	 */
	private RsbItem context = null;

	/**
	 * Cleared at the start of each enumerate and set by the first pass; it decides whether
	 * execFirst runs and whether execLast runs, and it blanks the first separator.
	 */
	private boolean hasOutput = false;

	private static final String ENUMITEM_SUFFIX = "_suffix";
	private static final String ENUMITEM_ATTR = "_attr";
	private static final String ENUMITEM_VALUE = "_value";
	private static final String ENUMITEM_ENUM = "_enum";
	private static final String ENUMITEM_INDEX = "_index";
	private static final String ENUM_SUFFIX = "_suffix";
	private static final String ENUM_COUNT = "_count";
	private static final String ENUM_SEPARATOR = "_separator";

	/**
	 * Each attribute becomes an Expression bound to this node. attr and prefix are synonyms, any
	 * name starting with sep sets the separator, and an unrecognised name throws. The checks that
	 * follow reject ns together with attr, list together with anything but separators, and range
	 * together with item, attr or ns.
	 */
	public EnumTag(Element node) throws LocatedException
	{
		this.node = node;
		int i = 0;
		String name, value;
		Enumeration elements = this.node.attributes.elements();
		while (elements.hasMoreElements())
		{
			XmlAttribute attr = (XmlAttribute) elements.nextElement();
			name = attr.getLocalName();
			value = attr.getValue();
			if(name.equalsIgnoreCase("item"))
			{
				item = new Expression(value, this.node);
			}
			else if (name.equalsIgnoreCase("attr")||name.equalsIgnoreCase("prefix"))
			{
				attrSource = new Expression(value, this.node);
			}
			else if (name.equalsIgnoreCase("ns"))
			{
				ns = new Expression(value, this.node);
			}
			else if (name.startsWith("sep"))
			{
				separator = new Expression(value, this.node);
			}
			else if (name.startsWith("listseparator"))
			{
				listSeparator = new Expression(value, this.node);
			}
			else if (name.equalsIgnoreCase("range"))
			{
				range = new Expression(value, this.node);
			}
			else if (name.equalsIgnoreCase("list"))
			{
				list = new Expression(value, this.node);
			}
			else if (name.equalsIgnoreCase("recurse"))
			{
				recurse = new Expression(value, this.node);
			}
			else if (name.equalsIgnoreCase("expand"))
			{
				expand = value.equalsIgnoreCase("true");
			}
			else
			{
				throw new LocatedException("rsb:enum", "Unknown attribute " + name + ".", this.node);
			}
			i++;
		}
		if (ns != null && attrSource != null)
			throw new LocatedException("rsb:enum", "An item can be enumerated based on a prefix OR a namespace, not both.", this.node);
		if (list != null && (item != null || attrSource != null || ns != null || range != null))
			throw new LocatedException("rsb:enum", "Only list and separator may be specified when enumerating through a list.", this.node);
		if (range != null && (item != null || attrSource != null || ns != null))
			throw new LocatedException("rsb:enum", "Item, prefix or separator should not be specified while enumerating through a range", this.node);
	}

	/**
	 * Builds the tag from strings, with no node and without the exclusion checks of the element
	 * constructor; a null argument leaves that setting unset.
	 */
	public EnumTag(String item, String attr, String ns, String sep, String listSep,
		String range, String list, String recurse, boolean expand) throws LocatedException
	{
		if(item!=null)
			this.item = new Expression(item, null);
		if(attr!=null)
			this.attrSource = new Expression(attr, null);
		if(ns!=null)
			this.ns = new Expression(ns, null);
		if(sep!=null)
			separator = new Expression(sep, null);
		if(listSep!=null)
			listSeparator = new Expression(listSep, null);
		if(range!=null)
			this.range = new Expression(range, null);
		if(list!=null)
			this.list = new Expression(list, null);
		if(recurse!=null)
			this.recurse = new Expression(recurse, null);
		this.expand = expand;
	}

	/**
	 * Picks the _separator for this pass: listSeparator wins over separator, which wins over a
	 * comma. The first pass of a run calls execFirst and gets an empty separator, so output joined
	 * with _separator has no leading separator. A ContinueException from the children ends only
	 * the current pass.
	 */
	private static void emitSeparatedItem(EnumTag enumItem, RequestContext context) throws ApiException2
	{
		try
		{
			String separator = ",";
			if (enumItem.separator != null)
			{
				separator = enumItem.separator.evaluate(context);
			}

			if (enumItem.listSeparator != null)
			{
				separator = enumItem.listSeparator.evaluate(context);
			}

			if (!enumItem.hasOutput)
			{
				enumItem.execFirst(context);
				separator = "";
			}
			enumItem.hasOutput = true;
			enumItem.context.setAttribute(ENUM_SEPARATOR, separator);

			enumItem.execChildren(context);
		}
		catch (ContinueException ce) {}
	}

	/**
	 * Splits the list on the separator as literal text, with a newline as the default. _count is
	 * the number of split pieces, blank ones included, and _index is a piece's 1-based position,
	 * so blanks are skipped but leave gaps: "a,,b" with separator "," gives _count 3 and passes
	 * with _index 1 and 3.
	 */
	private static void enumerateList(EnumTag enumItem, RequestContext context) throws ApiException2
	{
		String list = enumItem.list.evaluate(context);

		String separator = "\n";
		if (enumItem.separator != null)
		{
			separator = enumItem.separator.evaluate(context);
		}

		String[] items = list.split(StringUtil3.quoteRegex(separator));
		enumItem.context.setAttribute(ENUM_COUNT, "" + items.length);
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i].trim();
			if (!item.equals(""))
			{
				enumItem.context.setAttribute(ENUMITEM_INDEX, "" + (i + 1));
				enumItem.context.setAttribute(ENUMITEM_VALUE, item);
				emitSeparatedItem(enumItem, context);
			}
		}
	}

	/**
	 * Accepts "min..max" or a single bound. A single integer counts from 1 and any other single
	 * value counts from 'a', so "3" yields 1, 2, 3 and "c" yields a, b, c. Both ends are
	 * inclusive, and the step is -1 when max is below min, so "5..3" yields 5, 4, 3. If max is not
	 * an integer but both ends are one character, the character codes are walked, so "1..x" is a
	 * character range. Only _value is set.
	 */
	private static void enumerateRange(EnumTag enumItem, RequestContext context) throws ApiException2
	{
		String range = enumItem.range.evaluate(context);

		int min = -1, max = -1;
		// a range is either "min..max" or a single upper bound counted from 1 or 'a'
		int separator = range.indexOf("..");
		String maxText, minText;
		if(separator != -1)
		{
			minText = range.substring(0, separator);
			maxText = range.substring(separator + 2);
		}
		else
		{
			maxText = range;
			if(!StringUtil3.isInteger(maxText))
				minText = "a";
			else
				minText = "1";
		}

		if(StringUtil3.isInteger(maxText))
		{
			int inc = 1;
			int i = 0;
			max = StringUtil3.parseInt(maxText);
			if(!StringUtil3.isInteger(minText))
				throw new LocatedException("rsb:enum", "Invalid range, e.g of valid ranges are 1..20, a..z, A..z, z..a etc :", enumItem.node);
			min = StringUtil3.parseInt(minText);
			if(max < min)
				inc = -1;
			for(i = min;i!=max+inc;i=i+inc)
			{
				enumItem.context.setAttribute(ENUMITEM_VALUE, "" + i);
				emitSeparatedItem(enumItem, context);
			}
		}
		else if(maxText.length() == 1 && minText.length() == 1)
		{
			char chmin = minText.charAt(0);
			char chmax = maxText.charAt(0);
			int inc = 1;
			int i = 0;
			if(chmax < chmin)
				inc = -1;
			for(i = (int)chmin;i!=(int)chmax+inc;i=i+inc)
			{
				enumItem.context.setAttribute(ENUMITEM_VALUE, "" + (char)i);
				emitSeparatedItem(enumItem, context);
			}
		}
		else
			throw new LocatedException("rsb:enum", "Invalid range, e.g of valid ranges are 1..20, a..z, A..z, z..a etc :", enumItem.node);
	}

	@Override
	public void execute(RequestContext context) throws ApiException2
	{
		// enumerate closes this scope in its finally block, so the scope must be entered before
		// enumerate is called.
		context.enterScope();
		context.setPosition(this.node.lineNumber);

		EnumTag.enumerate(this, context);
	}

	/**
	 * Resolves the source item, prepares the reusable enum item, then picks one mode: range first,
	 * else list, else attribute matching.
	 */
	public static void enumerate(EnumTag enumItem, RequestContext context) throws ApiException2
	{
		enumItem.hasOutput = false;

		String attrName = "*";
		String namespace = null;
		Object specific = null;

		RsbItem tempContext = null;
		boolean flag = true;
		if (enumItem.context == null)
		{
			enumItem.context = context.createItem(context.newItemName(ENUMITEM_ENUM));
		}

		if (enumItem.attrSource != null)
		{
			attrName = enumItem.attrSource.evaluate(context);
			// A dot splits attr into an item name and a lower-cased attribute name, so "user.Name"
			// reads attribute name of item user.
			int ix = attrName.indexOf('.');

			if (enumItem.item != null && ix != -1)
			{
				throw new LocatedException("rsb:enum", "You can either specify an item name using the item parameter or as part of the attr parameter but not both. Item parameter specified is " + enumItem.item.evaluate(context) + " and attr parameter specified is " + attrName + ".", enumItem.node);
			}
			if (ix != -1)
			{
				if (ix == attrName.length() - 1)
				{
					throw new LocatedException("rsb:enum", "The attr parameter should not end in '.'", enumItem.node);
				}
				// If no item of that name exists, tempContext stays null, and the fallback below
				// uses the current item instead.
				tempContext = context.getItem(attrName.substring(0, ix));
				attrName = attrName.substring(ix + 1).toLowerCase();
			}
		}

		if (enumItem.item != null)
		{
			String itemName = enumItem.item.evaluate(context);
			// The name _ selects the current item.
			if (itemName.equals("_"))
			{
				tempContext = context.getCurrentItem();
			}
			else
			{
				tempContext = context.getItem(itemName);
			}
			if (tempContext == null)
			{
				throw new LocatedException("rsb:enum", "The item " + enumItem.item.evaluate(context) + " does not exist.", enumItem.node);
			}
		}
		else
		{
			if (tempContext == null)
			{
				tempContext = context.getCurrentItem();
			}
		}

		if (enumItem.ns != null)
		{
			namespace = enumItem.ns.evaluate(context);
		}

		enumItem.context.reset();
		enumItem.context.setSource(tempContext);

		Object contextLists = null;
		try
		{
			// The enum item becomes the current item, so child handlers read _value and the other
			// per-pass attributes from it.
			context.pushItem(enumItem.context);
			context.setCurrentItem(enumItem.context);

			if (enumItem.range != null)
			{
				enumerateRange(enumItem, context);
			}
			else if(enumItem.list != null)
			{
				enumerateList(enumItem, context);
			}
			else
			{
				if (enumItem.recurse != null)
				{
					// Only the text false, in any case, turns off recursion for listMatches; any
					// other value leaves it on.
					if (enumItem.recurse.evaluate(context).toLowerCase().equals("false"))
					{
						flag = false;
					}
				}

				// A name that ends in # or lacks a trailing * enumerates the values of that one
				// attribute, while the default * goes to the wildcard branch. The # is stripped,
				// so "phone#" with two values gives passes with _attr phone#1 and phone#2.
				if (attrName.endsWith("#") || !attrName.endsWith("*"))
				{
					if (attrName.endsWith("#"))
					{
						attrName = attrName.substring(0, attrName.length() - 1);
					}

					String key = StringUtil3.findAttribute(attrName, tempContext.getAttributeMap());
					
					if (key != null)
					{
						Vector value = tempContext.lookupValues(key, true);
						if (value != null)
						{
							for (int ii = 0; ii < value.size(); ii++)
							{
								enumItem.context.setAttribute(ENUMITEM_ATTR, attrName + "#" + (ii + 1));
								enumItem.context.setAttribute(ENUMITEM_VALUE, (String) value.elementAt(ii));
								enumItem.context.setAttribute(ENUMITEM_INDEX, "" + (ii + 1));
								emitSeparatedItem(enumItem, context);
							}
						}
					}
				}
				else
				{
					Vector attributes;
					if (namespace != null)
					{
						// A namespace match uses @ followed by the namespace as the pattern and
						// ignores attrName.
						attributes = tempContext.listMatches("@" + namespace, flag);
					}
					else
					{
						attributes = tempContext.listMatches(attrName, flag);
					}
					// Matched names are sorted in natural String order before any pass runs.
					Collections.sort(attributes);

					// This separator joins several values into one _value. Its default is a
					// newline, unlike the comma default of _separator.
					String separator = "\n";
					if (enumItem.separator != null)
					{
						separator = enumItem.separator.evaluate(context);
					}

					int index = 0;
					for (int ii = 0; ii < attributes.size(); ii++)
					{
						String s = (String) attributes.elementAt(ii);
						// Names starting with _ are skipped and do not count toward _index. A
						// counted name keeps its index even when no key or values are found for
						// it.
						if (!s.startsWith("_"))
						{
							index++;
							String key3 = StringUtil3.findAttribute(s, tempContext.getAttributeMap());
							if (key3 != null)
							{
								Vector vec2 = tempContext.lookupValues(key3, true);
								if (vec2 != null)
								{
									String sValue = "";
									// With expand, a multi-valued attribute gives one pass per
									// value; all of these passes share the same _index, and _attr
									// is suffixed #1, #2 and so on.
									if (enumItem.expand && vec2.size() > 1)
									{
										for (int ik = 0; ik < vec2.size(); ik++)
										{
											enumItem.context.addAttribute(ENUM_COUNT, "" + vec2.size());
											enumItem.context.setAttribute(ENUMITEM_ATTR, s + "#" + (ik + 1));
											enumItem.context.setAttribute(ENUMITEM_VALUE, (String) vec2.elementAt(ik));
											enumItem.context.setAttribute(ENUMITEM_INDEX, "" + index);
											emitSeparatedItem(enumItem, context);
										}
									}
									else
									{
										// Otherwise the values are joined into a single pass, so
										// values x and y with separator ; give _value x;y.
										for (int ik = 0; ik < vec2.size(); ik++)
										{
											if (ik != 0)
											{
												sValue += separator;
											}
											sValue += (String) vec2.elementAt(ik);
										}
										enumItem.context.addAttribute(ENUM_COUNT, "" + vec2.size());
										enumItem.context.addAttribute(ENUMITEM_ATTR, s);
										enumItem.context.addAttribute(ENUMITEM_VALUE, sValue);
										enumItem.context.addAttribute(ENUMITEM_INDEX, "" + index);
										emitSeparatedItem(enumItem, context);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(BreakOutsideBlockException catchy)
		{
			
		}
		finally
		{
            // Runs even when a pass throws, so the filter, the enum item, the pushed item and the
            // scope entered in execute are unwound.
            enumItem.context.setFilter((String) null);

			enumItem.context.reset();

			context.popItem();
			context.exitScope();
		}

		// execLast runs after the scope is closed, and only when at least one pass ran.
		if (enumItem.hasOutput)
		{
			enumItem.execLast(context);
		}
	}

	/**
	 * Runs each child handler in element order, skipping children without a handler; a tag built
	 * without a node has no children to run.
	 */
	protected void execChildren(RequestContext context) throws ApiException2
	{
		if (node == null)
		{
			return;
		}

		Enumeration children = node.getChildren().elements();
		while (children.hasMoreElements())
		{
			Element child = (Element) children.nextElement();
			CipherCallback callable = child.handler;
			if (callable != null)
			{
				callable.execute(context);
			}
		}
	}

	protected void execFirst(RequestContext context) throws ApiException2
	{
		if (this.delegate != null)
		{
			this.delegate.execute(context);
		}
	}
	protected void execLast(RequestContext context) throws ApiException2
	{
		if (this.last != null)
		{
			this.last.execute(context);
		}
	}

	/**
	 * FirstTag and LastNode children are removed from the child list, so they run only as the first
	 * and last handlers and not once per pass.
	 */
	@Override
	public void registerChild(Element child)
	{
		// A later FirstTag or LastNode child replaces an earlier one; other children stay in the
		// list.
		if (child.handler instanceof FirstTag)
		{
			node.removeChild(child);
			this.delegate = (FirstTag)child.handler;
		}
		else if(child.handler instanceof LastNode)
		{
			node.removeChild(child);
			this.last = (LastNode)child.handler;
		}
	}

	@Override
	public void generate(Visitor2 visitor) throws ApiException2
	{
		if (visitor instanceof CodeWriter)
		{
			generateCode((CodeWriter) visitor);
		}
		else
		{
			visitor.unsupportedTag("rsb:enum");
		}
	}

	/**
	 * Writes a call with the nine settings as arguments. If there is a first, children or last
	 * part, it opens a class body and writes three slots in the order first, children, last, each
	 * as a method override or as placeholder text. Otherwise three placeholders are written in one
	 * go.
	 */
	private void generateCode(CodeWriter code) throws ApiException2
	{
		if(this.node!=null)
			code.markSource(this.node).newLine();
		code.append("RSBEnumKeyWord.Exec(");

		code.appendArgs("RSBEnumKeyWord",
				item, attrSource, ns, separator, listSeparator,
				range, list, recurse, Boolean.valueOf(expand));

		// This local delegate is the child list, not the FirstTag field of the same name, and it
		// is empty when there is no node.
		Vector delegate = (this.node != null) ? this.node.getChildren() : new Vector();

		if(this.delegate != null || delegate.size()>0 || this.last!=null)
		{
			code.appendSpace(1).append("/*@*/) {/*@*/").newLine().indent();

			if(this.delegate!=null)
			{
				code.append("/*@*/protected void execFirst/*@*//*#, delegate#*/(RSBIntContext ")
					.append(code.contextVariable()).append(") throws RSBException {").newLine().indent();
				this.delegate.generate(code);
				code.outdent().append("}").newLine();

				code.endMethod();
			}
			else
			{
				code.append("/*#, null#*/");
			}
			if(delegate.size()>0)
			{
				code.append("/*@*/protected void execChildren/*@*//*#, delegate#*/(RSBIntContext ")
					.append(code.contextVariable()).append(") throws RSBException {").newLine().indent();

				Enumeration children = delegate.elements();
				while(children.hasMoreElements())
				{
					Element child = (Element) children.nextElement();
					CipherCallback callable = child.handler;
					if(callable != null)
					{
						callable.generate(code);
					}
				}

				code.outdent().append("}").newLine();

				code.endMethod();
			}
			else
			{
				code.append("/*#, null#*/");
			}
			if(this.last!=null)
			{
				code.append("/*@*/protected void execLast/*@*//*#, delegate#*/(RSBIntContext ")
					.append(code.contextVariable()).append(") throws RSBException {").newLine().indent();
					this.last.generate(code);
				code.outdent().append("}").newLine();
	
				code.endMethod();
			}
			else
			{
				code.append("/*#, null#*/");
			}
			code.outdent().append("/*@*/}/*@*//*#)#*/");
		}
		else
		{
			code.appendSpace(1).append("/*#, null, null, null#*/)");
		}

		code.append(", ");
		code.flushArgs().append(")").endStatement();
	}
}
