/*
 * Reads a WebDAV multistatus XML stream through parser callbacks and reports each response to a
 * ResourceCollector. A state field tracks the position in the multistatus, response, propstat and
 * prop nesting. The depth field counts elements that are being skipped or that sit inside a
 * property, so unexpected elements are passed over whole. Text goes to whichever StringBuffer
 * currentBuffer points at, which is how href, status and property values are captured. In property
 * mode the collector gets one resource per response, with display name, language, length, type,
 * modification time and collection flag. Otherwise each property becomes a DavProperty on the
 * collector, and the response is passed on as raw XML together with its href.
 */
package LanneTro;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Multi status parser.
 */
class MultiStatusParser extends PropertyList {
    
    /** The listener. */
    private ResourceCollector listener;
    
    /** The state. */
    private int                state              = 0;
    
    /** The depth. */
    private int                depth;
    
    /** The current href. */
    private StringBuffer       currentHref        = new StringBuffer();
    
    /** The status text. */
    private StringBuffer       statusText         = new StringBuffer();
    
    /** The response description. */
    private StringBuffer       responseDescription = new StringBuffer();
    
    /** The display name. */
    private StringBuffer       displayName        = new StringBuffer();
    
    /** The content language. */
    private StringBuffer       contentLanguage    = new StringBuffer();
    
    /** The content length. */
    private StringBuffer       contentLength      = new StringBuffer();
    
    /** The content type. */
    private StringBuffer       contentType        = new StringBuffer();
    
    /** The last modified. */
    private StringBuffer       lastModified       = new StringBuffer();
    
    /** The is collection. */
    private boolean            isCollection       = false;
    
    /** The prop start index. */
    private int                propStartIndex     = -1;
    
    /** The current buffer. */
    private StringBuffer       currentBuffer;
    
    /** The prop buffer. */
    private StringBuffer       propBuffer;
    
    /** The response xml. */
    private ByteAccumulator    responseXml;
    
    /** The prefixes. */
    private Vector             prefixes           = new Vector();
    
    /** The prefix uris. */
    private Vector             prefixUris         = new Vector();
    
    /** The saved attributes. */
    private Vector             savedAttributes    = new Vector();
    
    /**
     * Constructs a new Multi status parser instance.
     *
     * @param listener the listener
     * @param workingDir the working dir
     */
    MultiStatusParser(ResourceCollector listener, Object workingDir) {
        // The collector is kept for use by all the callbacks; DOM building is switched off and
        // element tracking is switched on.
        super(null, workingDir);
        this.listener = listener;
        setBuildDom(false);
        setTrackElements(true);
    }
    
    /**
     * Append text.
     *
     * @param text the text
     * @throws DriverException the driver exception
     */
    @Override
    public void appendText(String text) throws DriverException {
        // Null or empty text is ignored. Each character is copied into the open property buffer
        // and the response XML, when those exist, and is then passed to the superclass one
        // character at a time.
        if(text == null || text.length() == 0)return;
        char c;
        for(int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            if(propBuffer != null)propBuffer.append(c);
            if(responseXml != null)responseXml.append(c);
            super.appendText(StringUtil5.substringRange(text, i, i + 1));
        }
    }
    
    /**
     * Builds the namespace declarations and attributes of the current element
     * and keeps a copy of the attributes.
     *
     * @return the string
     */
    private String initCollections() {
        // Namespace declarations come from the prefixes currently in scope, in the order they were
        // declared; a failure on one entry is skipped silently.
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < prefixes.size(); i++) {
            try {
                result.append(" xmlns:").append((String)prefixes.elementAt(i))
					.append("=\"")
					.append((String)prefixUris.elementAt(i))
					.append("\"");
            } catch(Exception ignored) {
            }
        }
        // Attribute errors go to reportError, and the remaining attributes are still written.
        for(int i = 0; i < attributes.size(); i++) {
            XmlAttribute attr = (XmlAttribute)attributes.elementAt(i);
            try {
                result.append(attr.getName())
					.append("=\"")
					.append(attr.getValue())
					.append("\"");
            } catch(DriverException error) {
                reportError(error);
            }
        } // for
        // notifyEndElement reads this clone to build a property's value when the property element
        // closes.
        savedAttributes = (Vector)this.attributes.clone();
        return result.toString();
    }
    
    /**
     * Notify start element.
     *
     * @param namespace the namespace
     * @param name the name
     * @param qname the qname
     * @param empty the empty
     */
    @Override
    public void notifyStartElement(String namespace, String name, String qname, boolean empty) {
        // Character data is captured only for the element that set currentBuffer, so any new
        // element first stops the capture.
        currentBuffer = null;
        // Outside the prop state, a positive depth means the parser is inside a skipped or
        // captured element. Its children are only counted, so that the matching end calls can
        // unwind them.
        if(depth > 0 && state != 4) {
            depth++;
            return;
        }
        // Names are matched as namespace URI plus local name, e.g. "DAV:" and "response" give
        // "DAV:response".
        String idref = namespace + name;
        switch(state) {
            // State values: 0 outside multistatus, 1 inside multistatus, 2 inside a response, 3
            // inside a propstat, 4 inside a prop.
            case 0:
                if(idref.equals("DAV:multistatus")) {
                    state = 1;
                } else {
                    depth++;
                }
                break;
            case 1:
                if(idref.equals("DAV:response")) {
                    state = 2;
                    listener.beginResponse();
                    // A fresh accumulator starts this response's raw XML with its start tag,
                    // namespace declarations and attributes; appendText adds text to it later.
                    responseXml = new ByteAccumulator();
                    currentHref = new StringBuffer();
                    responseXml.append("<").append(qname).append(initCollections())
                        .append(">");
                } else {
                    depth++;
                }
                break;
            case 2:
                // href text is captured by pointing currentBuffer at the field and raising depth,
                // so the end call unwinds it through the skip branch; status and
                // responsedescription work the same way.
                if(idref.equals("DAV:href")) {
                    currentBuffer = currentHref;
                    depth++;
                } else if(idref.equals("DAV:propstat")) {
                    state = 3;
                    // The collector's current property count marks where this propstat's
                    // properties begin, so the status can later be applied to only those
                    // properties.
                    propStartIndex = listener.propertyCount();
                    statusText = new StringBuffer();
                } else {
                    depth++;
                }
                break;
            case 3:
                if(idref.equals("DAV:status")) {
                    currentBuffer = statusText;
                    depth++;
                } else if(idref.equals("DAV:prop")) {
                    state = 4;
                } else if(idref.equals("DAV:responsedescription")) {
                    currentBuffer = responseDescription;
                    depth++;
                } else {
                    depth++;
                }
                break;
            case 4:
                // Depth 0 here means a direct child of prop, that is, a property element; deeper
                // elements are only counted.
                if(depth == 0) {
                    // In property mode only the five known properties get a fresh capture buffer;
                    // any other property leaves currentBuffer null, and its text is dropped.
                    if(listener.propertyMode) {
                        if(idref.equals("DAV:displayname")) {
                            currentBuffer = new StringBuffer();
                        } else if(idref.equals("DAV:getcontentlanguage")) {
                            currentBuffer = new StringBuffer();
                        } else if(idref.equals("DAV:getcontentlength")) {
                            currentBuffer = new StringBuffer();
                        } else if(idref.equals("DAV:getcontenttype")) {
                            currentBuffer = new StringBuffer();
                        } else if(idref.equals("DAV:getlastmodified")) {
                            currentBuffer = new StringBuffer();
                        }
                    } else {
                        // Otherwise the property's start tag is recorded, self-closed when the
                        // element is empty.
                        propBuffer = new StringBuffer();
                        propBuffer.append("<").append(qname).append(initCollections())
                            .append((empty?"/>":">"));
                    }
                }
                depth++;
                break;
        }
    }
    
    /**
     * Notify end element.
     *
     * @param namespace the namespace
     * @param name the name
     * @param qname the qname
     * @param empty the empty
     */
    @Override
    public void notifyEndElement(String namespace, String name, String qname, boolean empty) {
        // Mirrors the start handler: the end of a skipped or captured element only lowers depth
        // and stops the capture.
        if(depth > 0 && state != 4) {
            currentBuffer = null;
            depth--;
            return;
        }
        String idref;
        DavProperty prop;
        int level, end;
        String plain, s, ns;
        switch(state) {
            // Ending multistatus returns to state 0. State 0 has no case, so an end there at depth
            // 0 does nothing.
            case 1:
                state = 0;
                break;
            case 2:
                state = 1;
                // In property mode the collector gets the resource fields; otherwise it gets the
                // href and the accumulated response XML.
                if(!listener.propertyMode) {
                    listener.addResponse(currentHref.toString(), responseXml.toString());
                } else {
                    listener.addResource(currentHref.toString(),
						displayName.toString(), contentLanguage.toString(),
						contentLength.toString(), contentType.toString(),
						lastModified.toString(), isCollection);
                }
                // Property fields are reset after each response so values do not carry into the
                // next one.
                displayName = new StringBuffer();
                contentLanguage = new StringBuffer();
                contentLength = new StringBuffer();
                contentType = new StringBuffer();
                lastModified = new StringBuffer();
                isCollection = false;
                // Both are nulled, so appendText stops writing response XML until the next
                // response starts.
                currentHref = null;
                responseXml = null;
                break;
            case 3:
                state = 2;
                // Outside property mode, the propstat status is split into code and reason, e.g.
                // "HTTP/1.1 404 Not Found" gives "404" and "Not Found". A non-200 code gets ": "
                // and the response description appended. The reason is then stored with setLang on
                // every property added since propStartIndex.
                if(!listener.propertyMode) {
                    try {
                        String statusCode = extractStatusCode(statusText.toString());
                        String statusReason = extractReason(statusText.toString());
                        if(!statusCode.equals("200") && responseDescription.length()>0) {
                            statusReason += ": "+responseDescription.toString();
                        }
                        // No properties are touched when propStartIndex was never set or no status
                        // text was seen.
                        if(propStartIndex > -1 && statusText.length() > 0) {
                            for(int i = propStartIndex; i < listener.propertyCount();
								i++) {
                                prop = listener.propertyAt(i);
                                prop.setLang(statusReason);
                            }
                        }
                    } catch(DriverException error) {
                    }
                }
                // Reset so that the next propstat records its own start index and status.
                propStartIndex = -1;
                statusText = new StringBuffer();
                break;
            case 4:
                // Depth 0 means prop itself is closing, so the parser returns to the propstat
                // state.
                if(depth == 0) {
                    state = 3;
                } else {
                    depth--;
                    // Depth back at 0 means a property element has just closed, so its captured
                    // data is stored now.
                    if(depth == 0) {
                        idref = namespace + name;
                        try {
							if (listener.propertyMode) {
                                if (idref.equals("DAV:displayname")) {
                                    // The field keeps the buffer object; clearing currentBuffer at
                                    // the end of this method stops any further appends to it.
                                    displayName = currentBuffer;
                                } else if (idref.equals("DAV:getcontentlanguage")) {
                                    contentLanguage = currentBuffer;
                                } else if (idref.equals("DAV:getcontentlength")) {
                                    contentLength = currentBuffer;
                                } else if (idref.equals("DAV:getcontenttype")) {
                                    contentType = currentBuffer;
                                } else if (idref.equals("DAV:getlastmodified")) {
                                    lastModified = currentBuffer;
                                }
							} else {
							    // A new slot is opened by raising the property count by one and
							    // fetching the property at the old count.
							    level = listener.propertyCount();
							    listener.setPropertyCount(level + 1);
								prop = listener.propertyAt(level);
								plain = "";
								// The saved attributes become the value as space-separated
								// prefix:name="value" pairs, e.g. a:x="1" b:y="2".
								for (int i = 0; i < savedAttributes.size(); i++) {
									if (i > 0) {
										plain += " ";
									}
									XmlAttribute attribute = (XmlAttribute) savedAttributes.get(i);
									plain += (attribute.getPrefix() + ":" + attribute.getName() + "=\"" + attribute.getValue() + "\"");
								}
								savedAttributes.clear();
								// The prefix is the part of qname before the colon, or empty;
								// resolveElementNamespace maps it to a URI.
								s = (qname.indexOf(":") >= 0) ? qname.substring(0, qname.indexOf(":")) : "";
								prop.setValue(plain);
								prop.setName(name);
								ns = resolveElementNamespace(s);
								prop.setNamespace(ns);
								s = propBuffer.toString();
								// The text between the first '>' and the last '<' of propBuffer
								// becomes the encoding, e.g. "<a>hi</a>" gives "hi"; with no such
								// inner span the encoding is left unset.
								level = s.indexOf(">") + 1;
								end = s.lastIndexOf("<");
								if (level > 0 && end > level) {
								    prop.setEncoding(s.substring(level, end));
								}
								// Cleared so that appendText stops adding to it until the next
								// property starts.
								propBuffer = null;
							}
                        } catch(DriverException error) {
                        }
                    } else if(depth == 1) {
						if (listener.propertyMode && (namespace + name).equals("DAV:collection")) {
							isCollection = true;
						}
					}
                }
                break;
        }
        currentBuffer = null;
    }
    
    /**
     * Notify entity.
     *
     * @param name the name
     * @param value the value
     */
    @Override
    public void notifyEntity(String name, StringBuffer value) {
        // The buffer is cleared and filled with the replacement for the entity name; the
        // predefined names and decimal references such as "#65" are resolved.
        value.setLength(0);
        if(name.equals("lt")) {
            value.append("<");
        } else if(name.equals("gt")) {
            value.append(">");
        } else if(name.equals("amp")) {
            value.append("&");
        } else if(name.equals("apos")) {
            value.append("'");
        } else if(name.equals("quot")) {
            value.append("\"");
        } else if(name.startsWith("#")) {
            // Hex forms like "#x41", non-numbers and invalid code points all fail here and are
            // ignored, leaving the buffer empty.
            try {
                value.appendCodePoint(Integer.parseInt(name.substring(1)));
            } catch(Exception error) {
            }
        }
        // An unresolved entity is kept as written, e.g. "nbsp" becomes "&nbsp;".
        if(value.length() == 0) {
            value.append("&"+name+";");
        }
    }
    
    /**
     * Resolve element namespace.
     *
     * @param prefix the prefix
     * @return the string
     */
    private String resolveElementNamespace(String prefix) {
        XmlNamespace ns;
        // The list is searched from its end, so the binding added last for a prefix wins; an
        // unknown prefix gives an empty namespace.
        for(int i = listener.namespaces().size() - 1; i >= 0; i--) {
            ns = (XmlNamespace)listener.namespaces().get(i);
            if(ns.getPrefix().equals(prefix)) {
                return ns.getUri();
            }
        }
        return "";
    }
    
    /**
     * Extract status code.
     *
     * @param status the status
     * @return the string
     */
    protected String extractStatusCode(String status) {
        // Returns the second whitespace-separated token, e.g. "HTTP/1.1 207 Multi-Status" gives
        // "207"; with fewer than two tokens it defaults to "200".
        StringTokenizer tokens = new StringTokenizer(status);
        try {
            tokens.nextToken();
            return tokens.nextToken();
        } catch(NoSuchElementException noSt) {
            return "200";
        }
    }
    
    /**
     * Extract reason.
     *
     * @param status the status
     * @return the string
     */
    protected String extractReason(String status) {
        StringTokenizer tokens = new StringTokenizer(status);
        try {
            tokens.nextToken();
            String stc = tokens.nextToken();
            // The reason starts one character after the first occurrence of the code: "HTTP/1.1
            // 404 Not Found" gives 9 + 4 = 13, "Not Found". Math.min keeps a status that ends with
            // its code from overrunning, which yields "". Fewer than two tokens give "OK".
            return status.substring(Math.min(status.indexOf(stc)+(stc.length()+1), status.length()));
        } catch(NoSuchElementException noSt) {
            return "OK";
        }
    }
    
    /**
     * Notify start namespace.
     *
     * @param prefix the prefix
     * @param uri the uri
     */
    @Override
    public void notifyStartNamespace(String prefix, String uri) {
        Vector vns = listener.namespaces();
        // The flag becomes true when the exact prefix and URI pair is already in the collector's
        // list.
        boolean nonexisting = false;
        for(int i = 0; i < vns.size(); i++) {
            // The shared namespace list gets an entry for each prefix and URI pair not already
            // present; the latest entry for a prefix is the one used to resolve it later.
            if(((XmlNamespace)vns.get(i)).getUri().equals(uri)
                    && ((XmlNamespace)vns.get(i)).getPrefix().equals(prefix)) {
                nonexisting = true;
            }
        }
        if(!nonexisting) {
			listener.namespaces().add(new XmlNamespace(uri, prefix));
		}
        
        // The local prefix lists are parallel vectors read by initCollections; redeclaring a
        // prefix replaces its URI in place.
        int ix = prefixes.indexOf(prefix);
        if(ix<0) {
            prefixes.addElement(prefix);
            prefixUris.addElement(uri);
        } else {
            prefixUris.setElementAt(uri, ix);
        }
    }
    
    /**
     * Notify end namespace.
     *
     * @param prefix the prefix
     */
    @Override
    public void notifyEndNamespace(String prefix) {
        // Ending a prefix drops it from both local lists; the collector's shared list keeps it.
        int ix = prefixes.indexOf(prefix);
        if(ix>-1) {
            prefixes.removeElementAt(ix);
            prefixUris.removeElementAt(ix);
        }
    }
    
    /**
     * Notify char data.
     *
     * @param charData the char data
     */
    @Override
    public void notifyCharData(String charData) {
        // Text is kept only while a capture buffer is set, that is, inside href, status, response
        // description or a known property.
        if(currentBuffer != null)currentBuffer.append(charData);
    }
    
    /**
     * Notify C data.
     *
     * @param tag the tag
     * @param cData the c data
     */
    @Override
    public void notifyCData(String tag, String cData) {
        if(currentBuffer != null) {
            // Only sections reported with the tag "CDATA" are captured.
            if(tag.equals("CDATA")) {
                currentBuffer.append(cData);
            }
        }
    }
}
