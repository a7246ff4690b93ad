package GardeZa;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Processes a multi-status response XML from the WebDAV server.
 */
class DavMultiStatusParser extends XmlParser {

		// The listener
		private DavListener       listener;

		/**
		 * State 0 looks for multistatus, 1 for response, 2 for href/propstat, 3 for
		 * status/prop/description, 4 reads properties inside prop.
		 */
		private int    state4   = 0;
		/**
		 * Counts nested elements being skipped; inside prop it instead tracks the nesting below
		 * prop.
		 */
		private int      depth   = 0;

		// The text buffer
		private StringBuffer    textBuffer = new StringBuffer();
		private StringBuffer  statusBuffer        = new StringBuffer();
		private StringBuffer descriptionBuffer = new StringBuffer();
		private StringBuffer currentBuffer;

		/**
		 * Property count when the current propstat began, so its status applies only to properties
		 * added after it; -1 means none.
		 */
		private int             statusIndex  = -1;

		// The namespace buffers
		private Vector        nsPrefixes = new Vector();
		private Vector        nsUris    = new Vector();

		// The properties buffer
		private StringBuffer  displayName       = new StringBuffer();
		private StringBuffer  contentLanguage = new StringBuffer();
		private StringBuffer  contentLength    = new StringBuffer();
		private StringBuffer  contentType         = new StringBuffer();
		private StringBuffer  lastModified        = new StringBuffer();
		private boolean           isCollection      = false;

		// The original props buffer
		private StringBuffer  	  propBuffer;
		private ByteArrayBuilder responseBuilder;
		private Vector              attributes2      = new Vector();

		/**
		 * Create a new instance and keep a reference to the listener.
		 */
		DavMultiStatusParser(DavListener l, Object owner) {
				super(null, owner);
				listener = l;
				setBuildDom(false);
				setNamespaceAware(true);
		}

		/**
		 * Process characters
		 */
		@Override
		public void feed(String s) throws ProtocolException {
				// Null or empty input is ignored.
				if (s == null || s.length() == 0)
					return;

				// If we are buffering the raw XML, then there is additional
				// processing for each character in the stream.

				for(int i = 0; i < s.length(); i++) {
						char c = s.charAt(i);
						if(propBuffer != null)
								propBuffer.append(c);
						if(responseBuilder != null)
								responseBuilder.appendChar(c);
						// Characters are fed one at a time so the raw copies are captured before
						// the parser reacts to each, so a start element begins its propBuffer
						// right after its own text was consumed.
						super.feed(StringUtil4.substring(s, i, i + 1));
				}
		}

		/**
		 * Build the namespace declarations and attributes of the current
		 * element as text and keep a copy of the attributes.
		 */
		private String initCollections() {
				StringBuffer   buf = new StringBuffer();
				XmlAttribute2 attr;

				// Add namespaces

				for(int i = 0; i < nsPrefixes.size(); i++) {
						try {
								buf.append(" xmlns:")
										.append((String) nsPrefixes.elementAt(i))
										.append("=\"")
										.append((String) nsUris.elementAt(i))
										.append("\"");
						} catch(Exception e) {}
				}

				// Add attributes

				for(int i = 0; i < attributes.size(); i++) {
						attr = (XmlAttribute2) attributes.elementAt(i);
						try {
								buf.append(attr.getLocalName()).append("=\"")
										.append(attr.getValue()).append("\"");
						} catch(ProtocolException e) {
								notifyError(e);
						}
				}

				// The copy survives until the property's end tag, where it becomes the output
				// window's attribute text.
				attributes2 = (Vector) attributes.clone();

				return buf.toString();
		}

		/**
		 * Process the start element
		 */
		@Override
		public void fireStartElement(String namespace, String name,
																 String qName, boolean is_empty) {
				// Text is captured only for elements that set a buffer below; all others drop
				// their text.
				currentBuffer = null;

				// Don't process if we are too deep
				// We need to except the prop tag though
				// so we can save the raw xml

				if (depth > 0 && state4 != 4) {
						depth++;
						return;
				}

				String ns = namespace+name;

				switch (state4) {

						// Looking for multi-status start element

						case 0:
								if (ns.equals("DAV:multistatus"))
									state4 = 1;
								else
									depth++;
								break;

						// Looking for response start element

						case 1:
								if (ns.equals("DAV:response")) {
										state4 = 2;
										listener.startResponse();
										responseBuilder = new ByteArrayBuilder();
										textBuffer = new StringBuffer();

										// Include the initial response element
										responseBuilder.assignText("<").assignText(qName).assignText(initCollections()).assignText(">");
								} else
									depth++;
								break;

						// Looking for href or propstat

						case 2:
								if (ns.equals("DAV:href"))
									currentBuffer = textBuffer;
								else if (ns.equals("DAV:propstat")) {
										state4 = 3;
										statusIndex = listener.getPropertyCount();
										statusBuffer = new StringBuffer();
										// propstat does not increase depth, so its end is handled
										// by state 3.
										break;
								}
								depth++;
								break;

						// Looking for status, prop, or responsedescription

						case 3:
								if (ns.equals("DAV:status"))
									currentBuffer = statusBuffer;
								else if (ns.equals("DAV:prop")) {
										state4 = 4;
										// prop does not increase depth, so depth 0 in state 4
										// means directly inside prop.
										break;
								} else if (ns.equals("DAV:responsedescription"))
									currentBuffer = descriptionBuffer;
								depth++;
								break;

						// Reading the properties

						case 4:

								// Test against known property types

								if (depth == 0) {
										// List mode collects known properties into text buffers;
										// otherwise the raw XML of each property is captured.
										if(listener.listMode) {
												if (ns.equals("DAV:displayname")) {
														currentBuffer = new StringBuffer();
												} else if (ns.equals("DAV:getcontentlanguage")) {
														currentBuffer = new StringBuffer();
												} else if (ns.equals("DAV:getcontentlength")) {
														currentBuffer = new StringBuffer();
												} else if (ns.equals("DAV:getcontenttype")) {
														currentBuffer = new StringBuffer();
												} else if (ns.equals("DAV:getlastmodified")) {
														currentBuffer = new StringBuffer();
												}
										} else {
												propBuffer = new StringBuffer();
												propBuffer.append("<").append(qName)
														.append(initCollections())
														.append (is_empty ? "/>" : ">");
										}
								}

								depth++;

								break;

				}
		}

		/**
		 * Process end tags. This will update the state as necessary.
		 */
		@Override
		public void fireEndElement(String namespace, String name,
															 String qName, boolean is_empty) {
				// Mirrors the start-element skip so each skipped start is matched by one end.
				if (depth > 0 && state4 != 4) {
						currentBuffer = null;
						depth--;
						return;
				}

				switch (state4) {

						// Reset, look for the next starting element

						case 1:
								state4 = 0;
								break;

						// Store the response data

						case 2:
								state4 = 1;

								// In list mode responses are reported through addResource instead.
								if (!listener.listMode)
									listener.addResponse(textBuffer.toString(),
											responseBuilder.toString());
								else
									listener.addResource(textBuffer.toString(),
											displayName.toString(),
											contentLanguage.toString(),
											contentLength.toString(),
											contentType.toString(),
											lastModified.toString(),
											isCollection);

								// Fresh buffers so values do not leak into the next response.
								displayName = new StringBuffer();
								contentLanguage = new StringBuffer();
								contentLength = new StringBuffer();
								contentType = new StringBuffer();
								lastModified = new StringBuffer();
								isCollection = false;

								textBuffer = null;
								responseBuilder = null;
								break;

						// Store the property data

						case 3:
								state4 = 2;

								if (!listener.listMode) {
										try {
												// Pull out the status code & message
												String statusCode = emitText(statusBuffer.toString());
												String statusMessage = splitElementName(statusBuffer.toString());
												if (!statusCode.equals("200") && descriptionBuffer.length() > 0)
													statusMessage += ": " + descriptionBuffer.toString();

												// Store the status on the properties of this propstat
												if (statusIndex > -1 && statusBuffer.length() > 0) {
														for(int i = statusIndex;i < listener.getPropertyCount();i++)
																listener.getProperty(i).setStatus(statusMessage);
												}
										} catch(ProtocolException e) {
										}
								}

								statusIndex = -1;
								statusBuffer = new StringBuffer();
								break;

						// Reset back to looking for prop

						case 4:
						{
								// depth 0 here is the end of prop itself, returning to propstat.
								if (depth == 0) {
										state4 = 3;
								} else {
										depth--;

										if (depth == 0) {
												String ns = namespace + name;
												try {
														if(listener.listMode) {
																// Check for the known types
																if (ns.equals("DAV:displayname")) {
																		displayName = currentBuffer;
																} else if (ns.equals("DAV:getcontentlanguage")) {
																		contentLanguage = currentBuffer;
																} else if (ns.equals("DAV:getcontentlength")) {
																		contentLength = currentBuffer;
																} else if (ns.equals("DAV:getcontenttype")) {
																		contentType = currentBuffer;
																} else if (ns.equals("DAV:getlastmodified")) {
																		lastModified = currentBuffer;
																}
														} else {
																// Create another output window and continue
																int startIndex = listener.getPropertyCount();
																// Grows the property list by one and fills the new
																// last slot.
																listener.setPropertyCount(startIndex + 1);
																OutputWindow w = listener.getProperty(startIndex);
																String attrs = "";
																for(int i = 0;i < attributes2.size();i++) {
																		if (i > 0)
																				attrs += " ";
																		XmlAttribute2 attr = (XmlAttribute2) attributes2.get(i);
																		attrs += attr.getPrefix() + ":" +
																							attr.getLocalName() +
																							"=\"" + attr.getValue() + "\"";
																}
																attributes2.clear();
																String prefix = "";
																if(qName.indexOf(":") >= 0)
																		prefix = qName.substring(0,qName.indexOf(":"));
																w.setAttributes(attrs);
																w.setName(name);
																w.setNamespace(lookupElementNamespace(prefix));
																String value = propBuffer.toString();
																// Strips the outer start and end tags, keeping the
																// inner content; a value with no inner content is
																// left unset.
																int start = value.indexOf(">")+1;
																int end = value.lastIndexOf("<");
																if(start > 0 && end > start)
																		w.setValue(value.substring(start,end));
																propBuffer = null;
														}
												} catch(ProtocolException e) {
												}
										// do we look for the "DAV:collection" <resourcetype> <collection>
										} else if (depth == 1) {
												// determine whether we have found a collection
												if(listener.listMode && (namespace+name).equals("DAV:collection"))
														isCollection = true;
										}
								}
						}
								break;

				}
				currentBuffer = null;
		}

		/**
		 * Process the entity
		 */
		@Override
		public void fireEntityDecoded(String value, StringBuffer buf) {
				// Unknown entities and unparsable numeric references are kept as their literal
				// "&name;" text.
				buf.setLength(0);

				if (value.equals("lt"))
					buf.append("<");
				else if (value.equals("gt"))
					buf.append(">");
				else if (value.equals("amp"))
					buf.append("&");
				else if (value.equals("apos"))
					buf.append("'");
				else if (value.equals("quot"))
					buf.append("\"");
				else if (value.startsWith("#")) {
						try {
								// Numeric references are parsed as decimal only; a hex form fails
								// and falls back to the literal.
								buf.appendCodePoint(Integer.parseInt(value.substring(1)));
						} catch(Exception e) {
						}
				}

				if (buf.length() == 0)
					buf.append("&" + value + ";");
		}

		/**
		 * Lookup the element namespace
		 */
		private String lookupElementNamespace(String prefix) {
				// Returns "" when the prefix was never declared.
				for(int i = listener.getNamespaces().size() - 1; i >= 0; i--) {
						NamespaceDecl decl = (NamespaceDecl) listener.getNamespaces().get(i);
						if (decl.getPrefix().equals(prefix))
							return decl.getUri();
				}

				return "";
		}

		/**
		 * Parse out the two part status message and return the status code only
		 */
		protected String emitText(String input) {
				StringTokenizer tokenizer = new StringTokenizer(input);
				String token;

				try {
						// Eat the text
						token = tokenizer.nextToken();

						// Retrieve the status code
						token = tokenizer.nextToken();
				} catch(NoSuchElementException e) {
						// A status line with fewer than two tokens counts as success.
						token = "200";
				}
				return token;
		}

		/**
		 * Parse out the two part status message and return the element message only
		 */
		protected String splitElementName(String input) {
				StringTokenizer tokenizer = new StringTokenizer(input);
				String token;

				try {
						// Eat the text
						token = tokenizer.nextToken();

						// Retrieve the status code
						token = tokenizer.nextToken();

						// Find our index and substr from there
						int Start = input.indexOf(token);
						// Takes everything after the code and one separator; for "HTTP/1.1 200 OK"
						// this gives "OK".
						input = input.substring(Math.min(Start + token.length()+1, input.length()));
				} catch(NoSuchElementException e) {
						input = "OK";
				}
				return input;
		}

		/**
		 * Store the prefix as well as the namespace
		 */
		@Override
		public void fireNamespace(String prefix, String uri) {
				Vector namespaces = listener.getNamespaces();

				// The listener list holds each prefix and URI pair once; a prefix resolves to its
				// latest entry.
				boolean Added = false;
				for (int i = 0;i < namespaces.size();i++) {
						if (((NamespaceDecl) namespaces.get(i)).getUri().equals(uri)
								&& ((NamespaceDecl) namespaces.get(i)).getPrefix().equals(prefix))
								Added = true;
				}

				if (!Added)
						listener.getNamespaces().add(new NamespaceDecl(uri, prefix));

				// A redeclared prefix overwrites its URI rather than adding a second entry.
				int pos = nsPrefixes.indexOf(prefix);
				if(pos < 0) {
						nsPrefixes.addElement(prefix);
						nsUris.addElement(uri);
				} else {
						nsUris.setElementAt(uri, pos);
				}
		}

		/**
		 * Remove the prefix from the list of known prefixes.
		 */
		@Override
		public void fireTextEnd(String prefix) {
				// Drops a prefix from the scope used to rebuild raw start tags.
				int pos = nsPrefixes.indexOf(prefix);
				if(pos > -1) {
						nsPrefixes.removeElementAt(pos);
						nsUris.removeElementAt(pos);
				}
		}

		/**
		 * Process the text node
		 */
		@Override
		public void fireText(String s) {
			if (currentBuffer != null)
					currentBuffer.append(s);
		}

		/**
		 * Process the attribute value
		 */
		@Override
		public void fireAttributeValue(String type, String s) {
				// Only CDATA-typed attribute values are captured.
				if (currentBuffer != null && type.equals("CDATA"))
						currentBuffer.append(s);
		}
}
