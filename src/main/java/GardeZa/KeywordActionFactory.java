/*
 * Maps a parsed rsb: element to the handler object that executes it. create returns null when the
 * element already has a handler, so each element is bound once. Otherwise it picks a handler class
 * by case-insensitive name, stores it on the element, and registers the element with its parent's
 * handler when that handler is a CallStep. Names that are not built-in keywords fall back to
 * registered operation aliases. Anything else, including tags without the rsb: prefix, raises a
 * LocatedException that carries the element for error location.
 */
package GardeZa;

import java.util.Enumeration;

public class KeywordActionFactory {
	public static CipherCallback create(Element element) throws LocatedException {
		CipherCallback dir = null;
		String keyword = element.getName();
		// Returning null here instead of the existing handler means any second call on the same
		// element yields null.
		if (element.handler != null) {
			return null;
		}
		// Only the tag name is checked for the prefix. Dispatch below compares getName()
		// case-insensitively, so synonyms such as select/switch or exist/exists/notnull share one
		// handler.
		if (element.getTagName().startsWith("rsb:")) {
			// find out what type of directive we have
			if (keyword.equalsIgnoreCase("info")) {
				dir = new InfoNodeHolder(element);
			} else if (keyword.equalsIgnoreCase("set")) {
				dir = new AssignmentCode(element);
			} else if (keyword.equalsIgnoreCase("setc")) {
				dir = new SetcAttribute(element);
			} else if (keyword.equalsIgnoreCase("setm")) {
				dir = new SetElement(element);
			} else if (keyword.equalsIgnoreCase("call")) {
				dir = new CallKeyword(element);
			} else if (keyword.equalsIgnoreCase("check")) {
				dir = new CheckTag(element);
			} else if (keyword.equalsIgnoreCase("enum")) {
				dir = new EnumTag(element);
			} else if (keyword.equalsIgnoreCase("first")) {
				dir = new FirstTag(element);
			} else if (keyword.equalsIgnoreCase("last")) {
				dir = new LastNode(element);
			} else if (keyword.equalsIgnoreCase("unset")) {
				dir = new RsbUnsetKeyword(element);
			} else if (keyword.equalsIgnoreCase("restrict")) {
				dir = new RestrictKeyword(element);
			} else if (keyword.equalsIgnoreCase("include")) {
				dir = new IncludeTag(element);
			} else if (keyword.equalsIgnoreCase("includec")) {
				dir = new IncludeCodeTag(element);
			} else if (keyword.equalsIgnoreCase("map")) {
				dir = new MapTransform(element);
			} else if (keyword.equalsIgnoreCase("cache")) {
				dir = new ResultCache(element);
			} else if (keyword.equalsIgnoreCase("select")
					|| keyword.equalsIgnoreCase("switch")) {
				dir = new SelectTag(element);
			} else if (keyword.equalsIgnoreCase("case")) {
				dir = new RsbCaseHandler(element);
			} else if (keyword.equalsIgnoreCase("render")) {
				dir = new RenderTag(element);
			} else if (keyword.equalsIgnoreCase("else")) {
				dir = new ElseBlock(element);
			} else if (keyword.equalsIgnoreCase("equal")
					|| keyword.equalsIgnoreCase("equals")) {
				dir = new EqualsTagHandler(element);
			} else if (keyword.equalsIgnoreCase("exist")
					|| keyword.equalsIgnoreCase("exists")
					|| keyword.equalsIgnoreCase("notnull")) {
				dir = new ExistsTag(element);
			} else if (keyword.equalsIgnoreCase("notexist")
					|| keyword.equalsIgnoreCase("notexists")
					|| keyword.equalsIgnoreCase("null")) {
				dir = new NullTag(element);
			} else if (keyword.equalsIgnoreCase("notequal")
					|| keyword.equalsIgnoreCase("notequals")) {
				dir = new NotEqualsTag(element);
			} else if (keyword.equalsIgnoreCase("if")) {
				dir = new IfTag(element);
			} else if (keyword.equalsIgnoreCase("throw")) {
				dir = new ThrowKeyWord(element);
			} else if (keyword.equalsIgnoreCase("finally")) {
				dir = new FinallyBlock(element);
			} else if (keyword.equalsIgnoreCase("try")) {
				dir = new TryBlock(element);
			} else if (keyword.equalsIgnoreCase("print")) {
				dir = new PrintStatement(element);
			} else if (keyword.equalsIgnoreCase("catch")) {
				dir = new ExceptionHandler(element);
			} else if (keyword.equalsIgnoreCase("break")) {
				dir = new BreakTag(element);
			} else if (keyword.equalsIgnoreCase("push")) {
				// push becomes a call with echo enabled when any attribute's local name starts
				// with "op", compared case-insensitively, as with op or operation. Without such an
				// attribute it becomes an RssPush.
				boolean isPush = false;
				Enumeration items = element.attributes.elements();
				while (items.hasMoreElements()) {
					XmlAttribute attr = (XmlAttribute) items.nextElement();
					String name = attr.getLocalName().toLowerCase();
					if (name.startsWith("op")) {
						isPush = true;
						break;
					}
				}

				if (isPush) {
					CallKeyword call = new CallKeyword(element);
					call.setEchoEnabled(true);
					dir = call;
				} else {
					dir = new RssPush(element);
				}
			} else if (keyword.equalsIgnoreCase("match")) {
				dir = new ByteBuffer3(element);
			} else if (keyword.equalsIgnoreCase("continue")) {
				dir = new SqlConvertRewriter(element);
			} else if (keyword.equalsIgnoreCase("default")) {
				dir = new DefaultTag(element);
			} else if (keyword.equalsIgnoreCase("script")) {
				dir = new ScriptTag(element);
			} else if (keyword.equalsIgnoreCase("import")) {
				dir = new ImportTag(element);
			} else if (keyword.equalsIgnoreCase("validate")
					|| keyword.equalsIgnoreCase("assert")) {
				dir = new ValidateTag(element);
			} else if (Operation3.getRegistry().containsKey(keyword)) {
				dir = new AliasKeyword(element);
			} else {
				throw new LocatedException(
						"rsb:parse",
						"Could not recognize the keyword '" + keyword
								+ "'. Please verify the keyword name.", element);
			}

			// Storing the handler on the element makes the null check at the top short-circuit any
			// later call for it.
			element.handler = dir;

			// register with the parent directive if it is a call step
			if (element.getParent() != null
					&& element.getParent().handler instanceof CallStep) {
				// Only the direct parent is checked; a CallStep further up is not notified.
				CallStep step = (CallStep) element.getParent().handler;
				step.registerChild(element);
			}

			return dir;
		} else {
			// error directive not recognized
			throw new LocatedException("rsb:parse", "Could not recognize the keyword '"
					+ element.getTagName()
					+ "'. Please verify the keyword name.", element);
		}
	}
}
