/*
 * Lexes XML, and markup loose enough to hold HTML scripts and dashed comments, as a resumable
 * state machine that turns what it finds into callbacks on a RedisEmitHandler and can build an
 * XPathNode tree. Input arrives in blocks through feed() or characters() and is appended to the
 * source buffer. scan() then advances position to the new end, keeping its progress in the state
 * field and in index pairs such as nameStart/nameEnd and textStart/textEnd, so the next block
 * resumes where this one stopped. Helper methods slice those ranges into names, values, text and
 * entities, fire the on* methods, and with buildDom push and pop nodes through the root field. A
 * caller feeds every block and then calls finishParse() to flush trailing text and check balance
 * and end state; afterwards setXPath() and selectNode() walk the finished tree, and clearInput()
 * resets everything for new input.
 */
package LanneTro;

import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class XmlNode3 extends MimeConstants {

   /* ---------------------------------------------------------------------- */
   /* Character tables for fast lexing loop. */

   // masks for classes
   private static final byte CM_SPACE =               1;
   /**
    * Bits of a class entry are tested one at a time, so a name-start character also passes every
    * CM_CHAR test in scan(), while the digits and other characters given only CM_CHAR can continue
    * a name but not begin one.
    */
   private static final byte CM_FIRST =               2;
   private static final byte CM_FIRSTCHAR =           6; // CM_FIRST | CM_CHAR
   private static final byte CM_CHAR =                4;

   /**
    * Matches one name=value pseudo-attribute of a processing instruction: group 1 is the name,
    * group 2 the optional opening quote, group 3 the value, which the look-behinds limit to the
    * text up to the matching quote, or to word characters when unquoted; the trailing \2? consumes
    * the closing quote. For version='1.0' group 1 is version and group 3 is 1.0.
    */
   private static PatternMatcher attrPattern =
         new PatternMatcher(
               "(\\w*)=(\"|\')?((?:(?<=\')[^\']*)|(?:(?<=\")[^\"]*)|[\\w]*)\\2?" );

   /**
    * One byte of class bits per UTF-16 code unit, so any char indexes it directly without a range
    * check; a character left at zero is neither space nor name character and ends a name wherever
    * scan() meets it.
    */
   public static final byte[] charFlags;
   static {
      charFlags = new byte[65536];

      // classify space characters
      charFlags[' ']  |= CM_SPACE;
      // Tab, line feed and carriage return join the space so that every CM_SPACE test in scan()
      // and flushText() treats them as separators and as trimmable.
      charFlags[0x09] |= CM_SPACE;
      charFlags[0x0A] |= CM_SPACE;
      charFlags[0x0D] |= CM_SPACE;
      charFlags[0x0C] |= CM_SPACE; // formfeed

      // classify valid starting characters for names
      charFlags[':']    |= CM_FIRSTCHAR;
      charFlags['_']    |= CM_FIRSTCHAR;
      for(int i=(int) 'A'; i<=(int) 'Z'; i++) charFlags[i] |= CM_FIRSTCHAR;
      for(int i=(int) 'a'; i<=(int) 'z'; i++) charFlags[i] |= CM_FIRSTCHAR;

      // permit latin characters as start characters
      for(int i=0xC0; i<=0xD6; i++) charFlags[i] |= CM_FIRSTCHAR;
      for(int i=0xD8; i<=0xF6; i++) charFlags[i] |= CM_FIRSTCHAR;
      // The range stops at 0x2FF, just before the combining marks, which are classed further down.
      for(int i=0xF8; i<=0x2FF; i++) charFlags[i] |= CM_FIRSTCHAR;

      // punting on characters 0x0300 through 0x036f (combining diacritical)

      for(int i=0x370; i<=0x37D; i++) charFlags[i] |= CM_FIRSTCHAR;
      for(int i=0x37F; i<=0x1FFF; i++) charFlags[i] |= CM_FIRSTCHAR;

      charFlags[0x200C] |= CM_FIRSTCHAR;
      charFlags[0x200D] |= CM_FIRSTCHAR;
      for(int i=0x2070; i<=0x218F; i++) charFlags[i] |= CM_FIRSTCHAR;
      for(int i=0x2C00; i<=0x2FEF; i++) charFlags[i] |= CM_FIRSTCHAR;
      for(int i=0x3001; i<=0xD7FF; i++) charFlags[i] |= CM_FIRSTCHAR;
      for(int i=0xF900; i<=0xFDCF; i++) charFlags[i] |= CM_FIRSTCHAR;
      for(int i=0xFDF0; i<=0xFFFD; i++) charFlags[i] |= CM_FIRSTCHAR;

      // accept the minus sign, period, middle dot as name chars
      charFlags['-']    |= CM_CHAR;
      charFlags['.']    |= CM_CHAR;
      charFlags[0x00B7] |= CM_CHAR;

      // add digits, combining diacriticals and connector punctuation
      for(int i=(int) '0'; i<=(int) '9'; i++) charFlags[i] |= CM_CHAR;
      // Combining marks get only CM_CHAR, so a name may contain them but not begin with one.
      for(int i=0x300; i<=0x36f; i++) charFlags[i] |= CM_CHAR;
      for(int i=0x203F; i<=0x2040; i++) charFlags[i] |= CM_CHAR;
   }

   /**
    * Receives the lexer's callbacks.
    */
   private RedisEmitHandler handler = null;

   /**
    * Character class table used by the tokenizer; shared with all instances
    * until a private copy is needed.
    */
   private byte[] charTable = charFlags;

   /**
    * Describes the state of the parse loop.
    */
   private int state;

   /** String pool for element and attribute names. */
   private StringPool2 sourceSlicer = null;

   /**
    * Interned name of the start tag being read; endElement() reuses it as the closing name of an
    * empty element.
    */
   private String tagName = null;

   /**
    * Set by readAttrName() and cleared by finishAttribute(), which tests it for the xmlns prefix.
    */
   private String attrName = null;

   /**
    * Every index field points into this buffer. With cacheContent it keeps the whole input;
    * otherwise appendRaw() cuts off the consumed head and rebases the indexes.
    */
   protected StringBuffer source = null;

   /**
    * Controls generation of a document object model.
    */
   private boolean buildDom;

   /**
    * Chooses between feed() appending the whole input and appendRaw() trimming consumed text;
    * getXContents() and getOuterXml() return the empty string while it is off.
    */
   private boolean cacheContent = true;

   /**
    * When set, each line feed in text flushes the line so far through flushText(3).
    */
   private boolean normalizeNewlines = true;

   /**
    * If set, whitespace and further dashes are tolerated before the closing
    * '>' of a comment.
    */
   private boolean htmlComments;

   /**
    * Names of the currently open elements; a closing tag removes the last one.
    */
   protected Vector openElements = null;

   /**
    * Enables openElements, namespace scopes and elementStack; without it mismatched end tags go
    * undetected, and a '>' right after '=' or junk after an end tag name is tolerated instead of
    * raising 204.
    */
   private boolean trackElements;

   /**
    * Prefix-to-URI declarations in nested scopes: readStartTag() opens a scope, finishAttribute()
    * adds xmlns declarations to it, and endElement() reports and closes it.
    */
   private ScopedElementStack namespaces;

   /**
    * Declarations seen for the tag being read; handed to each new XPathNode and replaced by a
    * node's own vector after setXPath().
    */
   protected Vector namespaceDecls = null;

   private boolean recordNamespaces = true;

   /**
    * Path last selected by setXPath(), taken from the node itself when resolveXPathOnSet is set.
    */
   private String lastPath = "";

   /**
    * Attributes gathered for the tag being read; startElement() gives this vector to the DOM node
    * and starts a new one unless collectAttributes is set.
    */
   protected Vector attributes = null;

   /**
    * During parsing this is the innermost open DOM node, not the document root: startElement()
    * pushes a child under it and endElement() steps back to its parent; once the outermost element
    * closes it stays on that element.
    */
   protected XPathNode root = null;

   /**
    * Node selected by setXPath(); null until a selection succeeds.
    */
   protected XPathNode current = null;

   /**
    * Result and key of the last selectNode() call, reused only for the same absolute path; feed(),
    * characters() and clearInput() blank lastXPath so a tree changed by new input is not answered
    * from the cache.
    */
   private XPathNode cachedXPathNode;

   private String lastXPath;

   private boolean resolveXPathOnSet = true;

   /**
    * Bits of badPrefixFlags; both start set, so unknown prefixes are reported through logEvent()
    * rather than thrown.
    */
   private static final int IGNORE_BAD_ATTR_PREFIX = 1;

   private static final int IGNORE_BAD_ELEM_PREFIX = 2;

   /**
    * Index of the next character to lex. scan() has already stepped past the character it is
    * handling, so position - 1 is that character and position - 2 the one before it.
    */
   private int position;

   /**
    * rawStart and contentEnd bound the markup or text of the latest event for getRawText();
    * handlers move rawStart up to contentEnd once an event is sent, and appendRaw() never deletes
    * source beyond rawStart.
    */
   private int rawStart;

   private int contentEnd;

   /**
    * Pending text is the half-open range textStart..textEnd, empty when textEnd <= textStart;
    * flushText() moves textStart to textEnd once the text is sent.
    */
   private int textStart;

   private int textEnd;

   /**
    * Half-open range of the name being read, reused for attribute values, comment bodies,
    * instructions and declarations.
    */
   private int nameStart;

   private int nameEnd;

   /**
    * Range of an entity name after '&', excluding the '&' and its terminator: for &amp; it covers
    * amp.
    */
   private int refStart;

   private int refEnd;

   private int badPrefixFlags = IGNORE_BAD_ATTR_PREFIX | IGNORE_BAD_ELEM_PREFIX;

   /**
    * Holds an attribute value that contains entities: literal pieces and expansions are appended
    * while accumulating is true, and getValue() returns the result.
    */
   private StringBuffer pendingText = new StringBuffer();

   private boolean accumulating = false;

   /**
    * Index of the '<' of the latest markup; startElement() hands it to the new node and
    * endElement() uses it as the end of an element's contents.
    */
   private int markupStart;

   /**
    * While set, parse() calls throwPendingErrors() after each block.
    */
   private boolean checkPending = true;

   private boolean allowLeadingDigit = false;

   /**
    * When set, '&' in text and in quoted attribute values stays literal; unquoted values still
    * start an entity in state 15.
    */
   private boolean skipEntities = false;

   /**
    * Without element tracking, false makes start and end events carry names with their prefix
    * removed by stripPrefix().
    */
   private boolean keepPrefixes = true;

   /**
    * Suppresses the onTextList() callback for entities.
    */
   private boolean noEntityInText = false;

   /**
    * A value of 1 makes readEntity() decode entities even without a DOM.
    */
   private int entityMode = 0;

   /**
    * Keeps whitespace between tags as pending text and trailing whitespace in the final flush, and
    * lets an element holding only whitespace keep it as its DOM text.
    */
   private boolean preserveWhitespace = false;

   /**
    * Makes attribute lookups raise 107 for a missing name instead of returning the empty string.
    */
   private boolean errorOnEmptyAttr = false;

   /**
    * True between a SCRIPT start tag and its end tag, both compared without regard to case;
    * start-like tags in between go back to text.
    */
   private boolean inScript = false;

   /**
    * Value of the encoding pseudo-attribute from the last processing instruction that had one.
    */
   private String encoding = "";

   /**
    * Entries for open elements built by resolveElement(); an end tag pops the top entry when its
    * original name matches.
    */
   private Stack<PathEntry> elementStack = new Stack<PathEntry>();

   /**
    * Routes attributes to onAttribute() instead of the attributes vector, and keeps that vector
    * from being replaced after a start tag.
    */
   private boolean collectAttributes = false;



   // -------------------------------------------------------------------
   // CONSTRUCTORS
   // -------------------------------------------------------------------

   public XmlNode3(Object handler, Object settings )
   {
      super(settings);
      // The handler is kept only if it is a RedisEmitHandler; for any other object the on* methods
      // find no handler and send nothing. init() comes last because it builds the collections and
      // resets the lexer.
      if ( handler instanceof RedisEmitHandler ) {
    	  this.handler = (RedisEmitHandler) handler;
      }
      init();
   }

   /**
    * Drops buffers and trees so they can be collected; a later reset(), as through clearInput(),
    * sees the null openElements and rebuilds everything through init().
    */
   @Override
   public void onClose( boolean freeContext )
   {
      // free stuff
      openElements = null;
      namespaces = null;
      attributes = null;
      namespaceDecls = null;
      sourceSlicer = null;
      root = null;
      current = null;
      source = null;
      super.onClose( freeContext );
   }

   /**
    * Each key is a query when the node has no value, returning the current setting as text, and a
    * setter otherwise, returning the empty string. HasXPath answers only when given a path as its
    * value, XContents and RawText only when valueless; other combinations and unknown keys go to
    * the superclass, and a CustomNamespace query returns the empty string.
    */
   @Override
   protected String getConfigProperty( ConfigEntry4 node )  throws EncodingException
   {
      if ( node.matchesKey( "IgnoreBadAttributePrefixes" ) )
      {
         if ( node.isValueless() ) return ""+isIgnoreBadAttributePrefixes();
         setIgnoreBadAttributePrefixes( node.asBoolean() );
      }
      else if ( node.matchesKey( "IgnoreBadElementPrefixes" ) )
      {
         if ( node.isValueless() ) return ""+isIgnoreBadElementPrefixes();
         setIgnoreBadElementPrefixes( node.asBoolean() );
      }
      else if ( node.matchesKey( "CacheContent" ) )
      {
         if ( node.isValueless() ) return ""+getCacheContent();
         setCacheContent( node.asBoolean() );
      }
      else if ( node.matchesKey( "HTMLComments" ) )
      {
         if ( node.isValueless() ) return ""+htmlComments;
         htmlComments = node.asBoolean();
      }
      else if ( node.matchesKey( "ResolveXPathOnSet" ) )
      {
         if ( node.isValueless() ) return ""+resolveXPathOnSet;
         resolveXPathOnSet = node.asBoolean();
      }
      else if ( node.matchesKey( "CustomNamespace" ) )
      {
         if ( node.isValueless() ) return "";
         addCustomNamespace( node.getValue() );
      }
      else if ( node.matchesKey( "PreserveWhitespace" ) )
      {
         if ( node.isValueless() ) return ""+preserveWhitespace;
         preserveWhitespace = node.asBoolean();
      }
      else if ( node.matchesKey( "ErrorOnEmptyAttr" ) )
      {
         if ( node.isValueless() ) return ""+errorOnEmptyAttr;
         errorOnEmptyAttr = node.asBoolean();
      }
      else if ( node.matchesKey( "HasXPath" ) && !node.isValueless())
      {
         return ""+hasXPath( node.getValue() );
      }
      else if ( node.matchesKey( "CheckPendingException" ) )
      {
         if ( node.isValueless() ) return ""+checkPending;
         checkPending = node.asBoolean();
      }
      else if ( node.matchesKey( "AllowLeadingDigit" ) )
      {
         if ( node.isValueless() ) return ""+getAllowLeadingDigit();
         setAllowLeadingDigit( node.asBoolean() );
      }
      else if ( node.matchesKey( "XContents" ) &&
            node.isValueless() )
      {
         return getXContents();
      }
      else if ( node.matchesKey( "RawText" ) &&
            node.isValueless() )
      {
         return getRawText();
      }
      else
         return super.getConfigProperty( node );
      return "";
   }

   protected void setPreserveWhitespace( boolean preserve )
   {
      preserveWhitespace = preserve;
   }

   protected void setSkipEntities( boolean skip )
   {
      skipEntities = skip;
   }


	/**
	 * The argument is split at its first colon, so "p:some:uri" gives prefix p and URI some:uri;
	 * without a colon nothing happens. With no element open the pair joins the namespace scopes
	 * used by later prefix lookups; while elements are open it is written instead into open
	 * element entries whose label equals the prefix and whose prefix is empty.
	 */
	public void addCustomNamespace(String prefixUri) 
	{
		int index = prefixUri.indexOf(":");
		if (index > -1) 
		{
			String prefix = prefixUri.substring(0, index);
			String uri = prefixUri.substring(index + 1);

			XmlNamespace pair = new XmlNamespace(uri, prefix);
			if (recordNamespaces) 
			{
				namespaceDecls.add(pair);
			}
			
			int len = elementStack.size();

			if (len > 0) 
			{
				for (int i = 0; i < len; i++) 
				{
					PathEntry pe = elementStack.get(i);
					if (pe.label.equals(prefix) && pe.prefix.equals("")) 
					{
						pe.prefix = uri;
					}
				}
			} 
			else 
			{
				namespaces.add(pair);
			}
		}
	}

   /**
    * If set, an attribute prefix with no known namespace is reported
    * through logEvent() instead of raising an exception.
    *
    * @param ignore if true, bad prefixes will be ignored.
    */
   public void setIgnoreBadAttributePrefixes( boolean ignore )
   {
      if ( ignore )
         badPrefixFlags |= IGNORE_BAD_ATTR_PREFIX;
      else
         badPrefixFlags &= ~IGNORE_BAD_ATTR_PREFIX;
   }

   /**
    * Returns the state of the attribute prefix flag. See setIgnoreBadAttributePrefixes().
    *
    * @return the state of the flag.
    */
   public boolean isIgnoreBadAttributePrefixes()
   {
      return ( badPrefixFlags & IGNORE_BAD_ATTR_PREFIX ) != 0;
   }

   /**
    * If set, an element prefix with no known namespace is reported
    * through logEvent() instead of raising an exception.
    *
    * @param ignore if true, bad prefixes will be ignored.
    */
   public void setIgnoreBadElementPrefixes( boolean ignore )
   {
      if ( ignore )
         badPrefixFlags |= IGNORE_BAD_ELEM_PREFIX;
      else
         badPrefixFlags &= ~IGNORE_BAD_ELEM_PREFIX;
   }

   /**
    * Returns the state of the element prefix flag. See setIgnoreBadElementPrefixes().
    *
    * @return the state of the flag.
    */
   public boolean isIgnoreBadElementPrefixes()
   {
      return ( badPrefixFlags & IGNORE_BAD_ELEM_PREFIX ) != 0;
   }

   /**
    * Returns the input between rawStart and contentEnd. These values are
    * current during any of the lexer events, so this is safe to call from
    * the callbacks.
    */
   public String getRawText()
   {
      return ByteUtils.slice( source, rawStart, contentEnd );
   }

   /**
    * Returns the pending text content, or the empty string if there is none.
    */
   public String getText()
   {
      return textEnd <= textStart ? "" : ByteUtils.slice( source, textStart, textEnd );
   }

   /**
    * Returns the name of a tag, node, or attr.
    */
   public String getNameText()
   {
      return ByteUtils.slice( source, nameStart, nameEnd );
   }

   /**
    * Returns the value of an attribute.
    */
   public String getValue()
   {
      // Once an entity has been seen in the value, the literal tail after it (nameStart..nameEnd)
      // is appended to pendingText, so each call during one attribute appends it again;
      // finishAttribute() calls this once and then clears accumulating. With decoding on,
      // a="x&amp;y" leaves pendingText at "x&" from state 17, and this call adds "y" to give
      // "x&y".
      if ( accumulating )
      {
         if ( nameStart < nameEnd )
            pendingText.append( ByteUtils.slice( source, nameStart, nameEnd ) );
         return pendingText.toString();
      }
      else
         return nameEnd <= nameStart ? "" : ByteUtils.slice( source, nameStart, nameEnd );
   }

   /**
    * Returns the input text between two positions.
    */
   public String rangeText( int start, int end )
   {
      return ByteUtils.slice( source, start, end );
   }

   /**
    * Creates the collections that reset() clears; runs from the constructor and again from reset()
    * after onClose() has nulled them.
    */
   private void init() {
      openElements = new Vector();
      namespaces = new ScopedElementStack();
      attributes = new Vector();
      namespaceDecls = new Vector();
      reset();
   }

   /**
    * Returns every index and the lexer state to zero and starts a fresh string pool and source
    * buffer. When openElements is null it hands over to init(), which creates the collections and
    * calls back here, so the second pass does the clearing.
    */
   private void reset() {
      sourceSlicer = new StringPool2();
      state = 0;
      inScript = false;
      tagName = "";
      attrName = "";
      position = 0;
      markupStart = 0;
      rawStart = 0;
      contentEnd = 0;
      textStart = 0;
      textEnd = 0;
      nameStart = 0;
      nameEnd = 0;
      refStart = 0;
      refEnd = 0;
      if ( openElements == null ) {
         init();
         return;
      }
      openElements.clear();
      namespaces.clear();
      root = null;
      current = null;
      attributes.clear();
      namespaceDecls.clear();
      source = new StringBuffer();

      setCharset( "utf-8" );
   }

   /**
    * Linear search by exact name over the attributes of the tag being read or of the selected
    * node; when a name repeats, the first wins. A missing name gives the empty string, or error
    * 107 when errorOnEmptyAttr is set.
    */
   String getAttributeValue(String attr) throws EncodingException 
   {
	      for (int i = 0; i < attributes.size(); i++) 
	      {
	         Attribute attribute = (Attribute) attributes.elementAt(i);
	         if ( attribute.getName().equals( attr ) ) 
	         {
	            return attribute.getValue();
	         }
	      }
	      
	      if ( errorOnEmptyAttr ) {
	         throw new EncodingException( 107, "Attribute does not exist." );
	      }
	      
	      return "";
   }

   /**
    * A true checkCase selects comparison through ByteUtils.equalsIgnoreCase; false defers to the
    * exact match of getAttributeValue(). Both paths apply the same missing-name rule.
    */
   String findAttribute(String attr, boolean checkCase) throws EncodingException 
   {
        if ( !checkCase ) 
        {
            return getAttributeValue( attr );
        } 
        else 
        {
            for ( int i = 0; i < attributes.size(); i++ ) 
            {
                Attribute attribute = (Attribute) attributes.elementAt( i );
                if ( ByteUtils.equalsIgnoreCase( attribute.getName(), attr ) ) {
                    return attribute.getValue();
                }
            }
            if ( errorOnEmptyAttr ) {
                throw new EncodingException( 107, "Attribute does not exist." );
            }
            return "";
        }
    }



   /**
    * Call after the last block of data has been fed. Flushes pending text
    * and verifies the ending state of the lexer; throws if elements are
    * unbalanced, if no markup was found while building a DOM, or if the
    * input ended inside markup.
    */
   public void finishParse() throws EncodingException {
      // Passing true makes a missing DOM an error when buildDom is set.
      finish( true );
   }

   /**
    * Same as feed(); the private parse(int) further down is the one that lexes.
    */
   public void parse( String data ) throws EncodingException {
      feed( data );
   }



   /**
    * Flushes pending text and resets the parser; see clearInput().
    */
   public void reset2() throws EncodingException
   {
      clearInput();
   }

   /**
    * Controls caching of the original content of the document. Needed for
    * building an object model and for getRawText() over the whole input.
    */
   public void setCacheContent( boolean value )
   {
      cacheContent = value;
   }

   /**
    * Returns the state of the cache content setting. See setCacheContent().
    */
   public boolean getCacheContent()
   {
      return cacheContent;
   }

   /**
    * The lexer checks well-formedness only and never validates against a DTD: false keeps that
    * mode, true is refused (as GardeZa.XmlParser).
    */
   public void setValidating( boolean validating ) throws EncodingException
   {
      if ( validating ) throw new EncodingException( "Validation is not supported." );
   }

   /**
    * The attributes of the tag being read (during its start event), or of the node setXPath
    * selected.
    */
   public Vector getAttributes() { return attributes; }

   /**
    * Appends to whichever vector attributes points at, which after setXPath() is the selected
    * node's own list.
    */
   void addAttribute( String prefix, String name, String type, String value )
   {
      Attribute attribute = new Attribute( prefix, name, type, value );
      attributes.add( attribute );
   }

   /**
    * Returns the children of the current DOM node, or an empty Vector when
    * there is no current node.
    */
   public Vector getChildren()
   {
      if ( current == null ) return new Vector();
      return current.getChildren();
   }

   /**
    * Returns the state of the allow leading digit flag, which affects
    * how the lexer handles parsing of XML element names.
    */
   public boolean getAllowLeadingDigit()
   {
      return allowLeadingDigit;
   }

   /**
    * Some software allows element names to start with digits, which
    * violates the XML spec. This causes a private character table to be
    * built the first time the flag is set to true.
    */
   public void setAllowLeadingDigit( boolean b )
   {
      // The loop bound ':' is the character after '9', so it covers the ten digits. Turning the
      // flag on first swaps in a private copy of the shared table so other instances keep the
      // strict rule; turning it off clears the bits only in a private copy, and that copy stays in
      // use.
      if ( b ) {
         copyCharTable();
         for ( int i=(int) '0'; i<(int) ':'; i++ ) charTable[i] |= CM_FIRST;
      } else if ( charTable != charFlags ) {
         for ( int i=(int) '0'; i<(int) ':'; i++ ) charTable[i] &= ~CM_FIRST;
      }
      allowLeadingDigit = b;
   }

   /**
    * Causes the parser to build a DOM tree. Enabling it also turns on
    * element tracking and content caching; disabling it turns off caching.
    */
   public void setBuildDom( boolean b )
   {
      // Nodes are created only for tags lexed while this is set, so it takes effect for input fed
      // afterwards.
      buildDom = b;
      if ( b )
      {
         trackElements = true;
         cacheContent = true;
      }
      else
         cacheContent = false;
   }

   /**
    * Appends a block of input and lexes it.
    */
    public void feed( String s ) throws EncodingException
    {
        // Blanking lastXPath stops selectNode() from answering with a node cached before this
        // input. The target handed to parse() is position plus the block length: scan() returns
        // normally only when position reaches its target, so after a completed call position sits
        // at the buffer's end, and in raw mode appendRaw() rebases position before appending.
        lastXPath = "";
        if ( cacheContent )
            source.append( s );
        else
            appendRaw( s );
        int len = s.length();
        parse( position + len );
    }

    /**
     * Appends a range of characters and lexes it. Nothing happens for a null
     * array or a negative offset; the length is clipped to the array.
     */
    public void characters( char[] c, int bo, int l ) throws EncodingException
    {
        if ( c == null || bo < 0 )
            return;
        lastXPath = "";
        int len = l;
        // The length is clipped so the range stays inside the array: with 10 chars, offset 8 and
        // length 5, only 2 are taken.
        if ( (bo + len) > c.length )
            len = c.length - bo;
        if ( cacheContent )
            source.append( new String( c, bo, len ) );
        else
            appendRaw( new String( c, bo, len ) );
        lastXPath = "";
        parse( position + len );
    }


    /**
     * Flushes pending text and resets the parser state.
     */
    public void clearInput()
    {
        // if text is pending, let it end at the current position so it
        // gets flushed
        if ((textStart >= textEnd )&&
            (
            (state == 8) || (state == 0) || (state == 14)
            ))
        {
            // In the text states 0 and 14 and after a tag (8), a text run may still be open with
            // no end recorded; ending it at position lets flushText(0) send it before reset()
            // discards the indexes.
            textEnd = position;
        }
        flushText( 0 );
        reset();
        lastPath = "";
        lastXPath = "";
        cachedXPathNode = null;

        setError( (Exception) null );
    }



    /**
     * Bounds open text as clearInput() does, then flushes with flushText(2), which moves trailing
     * whitespace to onCharacters() unless it is preserved. The checks run in a fixed order:
     * unbalanced elements (206), then a missing DOM (210), then the end state (205). Only states 0
     * and 8 pass, so input ending inside a tag, comment, declaration or entity fails: "a &amp"
     * ends in state 14, has "a" and " " flushed, and then raises 205.
     */
    void finish( boolean checkDom ) throws EncodingException
    {
        contentEnd = position;
        if ( (textStart >= textEnd) && (
                (state == 8) || (state == 0) || (state == 14)
                ))
        {
            textEnd = position;
        }
        flushText( 2 );
        if ( trackElements && (openElements.size() > 0) )
        {
            throw new EncodingException( 206, "Document contains unbalanced elements." );
        }
        if ( buildDom && checkDom && (root == null) )
        {
            throw new EncodingException( 210, "DOM tree unavailable: no XML markup was found in input text." );
        }
        if ( (state != 0) && (state != 8) ) {
            throw new EncodingException( 205, "Invalid end state for parser." );
        }
    }




   /**
    * Returns the raw contents of the current node, if content is cached.
    */
   public String getXContents()
   {
      // Slices from the node's position to its depth; endElement() sets depth to the start of the
      // end tag, or to the node's own position for an empty element, so <a/> yields the empty
      // string.
      if ( current == null || !cacheContent ) return "";
      return textBetween( current.position, current.depth );
   }

   /**
    * Looks up a range of text in the source buffer.
    */
   public String textBetween( int start, int end )
   {
      return ByteUtils.slice( source, start, end );
   }

   /**
    * Returns the text collected for the current node, or the empty string
    * if there is no current node.
    */
   public String getNodePath()
   {
      if ( current == null ) return "";
      return current.text.toString();
   }

   /**
    * Checks whether the path resolves to a node of the DOM tree.
    *
    * @param path the XPath to the object desired.
    * @return true if such an object exists.
    */
   public boolean hasXPath( String path )
   {
      // "." counts as no path here rather than as the current node.
      if ( (path == null) || path.equals( "" ) || path.equals( "." ) ) return false;
      if ( root == null ) return false;
      return selectNode( path ) != null;
   }

   /**
    * Resolves a slash-separated path. Absolute paths start at the root,
    * relative ones at the current node when there is one. The result for an
    * absolute path is cached until the next lookup or new input.
    */
   public XPathNode selectNode( String path )
   {
      // StringTokenizer merges repeated slashes and yields no token for "/", so "/" returns root
      // unchanged and "/a//b" behaves like "/a/b". A relative path with no current node starts at
      // root. Whatever XPathNode.select() returns, null included, is cached.
      if ( path.equals( lastXPath ) && lastXPath.startsWith( "/" ) )
         return cachedXPathNode;
      lastXPath = path;
      boolean absolute = false;
      if ( path.startsWith( "/" ) )
      {
         absolute = true;
         path = path.substring( 1 );
      }

      XPathNode node = absolute || (current == null) ? root : current;
      StringTokenizer st = new StringTokenizer( path, "/" );
      if ( st.hasMoreTokens() && (node != null) )
         node = node.select( st, absolute );

      cachedXPathNode = node;
      return node;
   }

   /**
    * Calls setXPath() and throws an exception if the node is not in the tree.
    *
    * @param path the XPath to try.
    * @throws EncodingException if the path is not found.
    */
   public void checkXPath( String path ) throws EncodingException
   {
      // Null, empty and "." are accepted without changing the selection.
      if ( (path == null) || path.equals( "" ) || path.equals( "." ) ) return;
      boolean found = setXPath( path );
      if ( !found )
      {
         throw new EncodingException( 207, "Invalid XPath." );
      }
   }

   /**
    * Uses selectNode() to find the XPath in the tree, and makes the node
    * found the current node.
    *
    * @param path the XPath to the node.
    * @return true if the node was found and the internal state updated.
    */
   public boolean setXPath( String path )
   {
      // Error 210 is raised only for a real path when no tree exists; a failed lookup leaves
      // current, attributes and namespaceDecls as they were. A success points attributes and
      // namespaceDecls at the node's own vectors, so later attribute lookups and addAttribute()
      // work on that node.
      if ( (path == null) || path.equals( "" ) || path.equals( "." ) ) return false;
      if ( root == null )
      {
         throw new EncodingException( 210, "DOM tree unavailable (set BuildDOM to true and reparse)." );
      }
      XPathNode n = selectNode( path );
      if ( n != null )
      {
         current = n;
         attributes = current.attributes;
         namespaceDecls = current.namespaces;
         if ( resolveXPathOnSet )
            path = n.getPath();
         lastPath = path;
      }
      return n != null;
   }

   /**
    * Returns true if the character is classified as whitespace by the
    * character table.
    */
   protected boolean isWhitespaceChar( char c )
   {
      return (charTable[c] & CM_SPACE) != 0;
   }

   // Internal Methods
   // ------------------------------------------------------------------------
   private void appendText(String s) {
      // Sends an entity's expansion as text and marks its source consumed by moving textStart to
      // textEnd, which scan() has just placed past the reference. An empty string leaves both the
      // callbacks and the indexes alone.
      if (s.length() > 0) {
         onText(s);
         if (buildDom && root != null) {
            // root is the innermost open element here, so the text lands in the node that contains
            // it.
            root.text = new StringBuilder().append( root.text ).append( s ).toString();
         }
         rawStart = contentEnd;
         textStart = textEnd;
      }
   }

   /**
    * Sends the pending range in the way flags selects: 0 as it is through onText(), 1 through
    * onCharacters(), 2 with trailing whitespace split off into onCharacters() unless preserved, 3
    * as one line up to its trailing whitespace, keeping the rest pending. All modes except 3 end
    * by marking the range consumed.
    */
   private void flushText( int flags ) {
      // first check to see if we have anything
      if (textStart >= textEnd) {
         // Right after a tag with whitespace not preserved, textStart already points at the
         // character scan() is about to read as text, and moving it to position would drop that
         // character.
         if (!preserveWhitespace && (state == 8)) {
            return;
         }
         textStart = position;
         return;
      }
      switch (flags) {
         case 0 : { // just flush the previous callback data
            String s = getText();
            onText(s);
            if (buildDom && root != null) {
               root.text = new StringBuilder().append( root.text ).append( s ).toString();
            }
         }
         break;
         // For pending "ab  \n" the spaces and line feed are trimmed, "ab" is sent and textStart
         // stops at the first space, so that whitespace leads the next run; the early return skips
         // the shared tail, which would set textStart to textEnd and lose it.
         case 3 : { // newline flush

            // trim trailing whitespace
            int l = textEnd;
            while ((l > textStart)
                  && ((charTable[(int) source.charAt( l-1 )] & CM_SPACE) != 0)) {
               l--;
            }
            if (l > textStart) {
               String s = ByteUtils.slice( source, textStart, l );
               onText(s);
               rawStart = contentEnd;
               if (buildDom && root != null) {
                  root.text = new StringBuilder().append( root.text ).append( s ).toString();
               }
            }
            textStart = l;
            return;
         }
         // Whitespace between tags arrives here from state 8.
         case 1 : { // send the pending text as character data
            onCharacters(getText());
         }
         break;
         // With whitespace not preserved, pending "hi  " sends "hi" through onText() and the two
         // spaces through onCharacters(); a run made only of whitespace goes entirely to
         // onCharacters().
         case 2 : { // send the rest

            // trim trailing whitespace unless it is preserved
            int x = textEnd;
            if (!preserveWhitespace) {
               while ((x > textStart)
                     && ((charTable[(int) source.charAt( x-1 )] & CM_SPACE) != 0)) {
                  x--;
               }
            }
            if (x > textStart) { // do we have data to send?
               String s = ByteUtils.slice( source, textStart, x );
               onText(s);
               if (buildDom && root != null) {
                  root.text = new StringBuilder().append( root.text ).append( s ).toString();
               }
            }
            if (x < textEnd) { // anything left?
               String s = ByteUtils.slice( source, x, textEnd );
               onCharacters(s);
            }
         }
         break;
      }
      rawStart = contentEnd;
      textStart = textEnd;
   }

   /**
    * Decodes the five predefined entities and numeric references into s. A reference starting with
    * '#' is decimal unless the next character is a lowercase x; a parse failure or an invalid code
    * point is swallowed and leaves s empty, so readEntity() keeps the reference literally, as with
    * &#X41;, whose X sends it down the decimal path.
    */
   private void decodeEntity( StringBuffer source, int refStart, int refEnd, StringBuffer s ) {
      int len = refEnd - refStart;
      if ( len == 2 && source.charAt( refStart ) == 'l' && source.charAt( refStart + 1 ) == 't' ) {
         s.append( '<' );
      } else if ( len == 2 && source.charAt( refStart ) == 'g' && source.charAt( refStart + 1 ) == 't' ) {
         s.append( '>' );
      } else if ( len == 3 && source.charAt( refStart ) == 'a' && source.charAt( refStart + 1 ) == 'm'
            && source.charAt( refStart + 2 ) == 'p' ) {
         s.append( '&' );
      } else if ( len == 4 && source.charAt( refStart ) == 'a' && source.charAt( refStart + 1 ) == 'p'
            && source.charAt( refStart + 2 ) == 'o' && source.charAt( refStart + 3 ) == 's' ) {
         s.append( '\'' );
      } else if ( len == 4 && source.charAt( refStart ) == 'q' && source.charAt( refStart + 1 ) == 'u'
            && source.charAt( refStart + 2 ) == 'o' && source.charAt( refStart + 3 ) == 't' ) {
         s.append( '"' );
      } else if ( len > 0 && source.charAt( refStart ) == '#' ) {
         try {
            if ( source.charAt( refStart + 1 ) == 'x' ) { // hex
               s.appendCodePoint( (int) ByteUtils.parseHex( ByteUtils.slice( source, refStart + 2, refEnd ) ) );
            } else { // decimal
               s.appendCodePoint( Integer.parseInt( ByteUtils.slice( source, refStart + 1, refEnd ) ) );
            }
         } catch ( Exception ex ) {
         }
      }
   }

   /**
    * Decoding only happens with a DOM or entityMode 1; otherwise, and for unknown names, the
    * reference is rebuilt as '&', the name, and ';' when that was the terminator, so &nbsp; stays
    * &nbsp; and "&amp<" gives "&amp". The handler then sees the name and may replace the expansion
    * through onTextList(), and the result is what this returns.
    */
   private String readEntity( char c ) {
      StringBuffer buf = new StringBuffer( 16 );
      if ( buildDom || entityMode == 1 )
         decodeEntity( source, refStart, refEnd, buf );
      if ( buf.length() == 0 )
      {
         String s = rangeText( refStart, refEnd );
         buf.append( '&' );
         buf.append( s );
         if ( c == ';' )
            buf.append( c );
      }
      if ( !noEntityInText )
         onTextList( rangeText( refStart, refEnd ), buf );
      return buf.toString();
   }

   // Callbacks from the scanner
   private void readStartTag() {
      // nameStart moves just past the name so the attribute ranges that follow begin after it.
      // With tracking, the namespace scope opens here, before any attribute is read, so this tag's
      // xmlns attributes land in its own scope.
      tagName = sourceSlicer.intern( source, nameStart, nameEnd );
      nameStart = position;
      attrName = "";
      if (trackElements) {
         namespaces.beginScope();
         openElements.addElement( tagName );
      }
   }

   private void readAttrName() {
      // Moving nameStart past the name leaves nameEnd before it, so an attribute finished now
      // reads as the empty string.
      attrName = sourceSlicer.intern( source, nameStart, nameEnd );
      nameStart = position;
   }

   /**
    * Completes an attribute; namespace declarations and prefix resolution
    * are handled here.
    */
   private void finishAttribute() {
      // With tracking, any name starting with xmlns is a namespace declaration: the prefix comes
      // from after the colon, empty for a default declaration, and the URI is the raw value range.
      // The loop updates attributes already gathered in this tag that use the prefix, since a
      // declaration may follow them.
      if ( trackElements && attrName.startsWith( "xmlns" ) ) {
         String p = "";
         int iPos = attrName.indexOf( ":" );
         if ( iPos > 0 ) {
            p = ByteUtils.suffix( attrName, iPos + 1 );
         }
         String uri = getNameText();
         XmlNamespace pair = new XmlNamespace( uri, p );
         if ( recordNamespaces )
            namespaceDecls.add( pair );
         namespaces.add( pair );
         for ( int i = 0; i < attributes.size(); i++ ) {
            Attribute attribute = (Attribute) attributes.get( i );
            if ( attribute != null && p.length() > 0 && p.equals( attribute.getPrefix() ) )
               attribute.setKind( uri );
         }
         onNamespace( p, uri );
      }
      else if ( collectAttributes ) {
         onAttribute(attrName, getValue());
      }
      else { // regular attr
         // An EncodingException from an unknown attribute prefix is caught and replaced by an
         // entry built from the whole name, so the attribute is still added.
         PathEntry pe = null;
         try {
            pe = makeAttrInfo( attrName );
         } catch ( EncodingException ex ) {
            pe = new PathEntry( attrName );
         }
         addAttribute( pe.name, pe.prefix, pe.label, getValue() );
      }

      // prevent pending text from including this
      attrName = "";
      // Reset so the next attribute starts without this value's range or its accumulated text.
      nameStart = position;
      accumulating = false;
   }

   /**
    * Handles an empty element tag as a start tag followed by an end tag.
    */
   private void finishEmptyTag() throws EncodingException {
      // Passing true makes endElement() reuse tagName and give the node empty contents.
      startElement( true );
      endElement( true );
   }

   private void startElement( boolean mustMatchEnd )
         throws EncodingException {
      if ( tagName.length() == 6 && ByteUtils.equalsIgnoreCase( "SCRIPT", tagName ) )
         inScript = true;
      // Without tracking but with a DOM, the entry is built from the raw name with no namespace
      // lookup. The new XPathNode takes root as its parent and becomes root, keeping the current
      // attributes and namespaceDecls vectors, which is why attributes is replaced below.
      if ( buildDom || trackElements ) {
         PathEntry pe = null;
         if ( trackElements )
            pe = resolveElement( tagName, true );
         else // dom but not elem ns
            pe = new PathEntry( keepPrefixes ? tagName : stripPrefix( tagName ) );

         startEvent( pe.prefix, pe.name, tagName, mustMatchEnd );

         // markupStart is the start tag's '<' and position is just past its '>'.
         if ( buildDom )
            root = new XPathNode( root, pe, attributes, namespaceDecls, markupStart, position );
      } else {
         startEvent( "", keepPrefixes ? tagName : stripPrefix( tagName ), tagName, mustMatchEnd );
      }

      rawStart = contentEnd;
      if ( !collectAttributes )
         attributes = new Vector();
   }

   private void endElement( boolean mustMatchStart )
         throws EncodingException {
      // Pending text is flushed first so it reaches the handler and the node before the end event.
      // For an empty element the name is tagName; otherwise it comes from nameStart..nameEnd, set
      // in states 1 and 13. The end event and the DOM step come before the balance check, so with
      // elements open a mismatched end tag is reported and closes a node before 201 is raised; an
      // empty elementStack makes resolveElement() raise 201 before any event.
      flushText( 0 );

      String s = mustMatchStart ? tagName : sourceSlicer.intern( source, nameStart, nameEnd );

      if ( inScript && s.equalsIgnoreCase( "SCRIPT" ) )
         inScript = false;
      if ( buildDom || trackElements ) {
         PathEntry pe = null;
         if ( trackElements )
            pe = resolveElement( s, false );
         else
            pe = new PathEntry( keepPrefixes ? s : stripPrefix( s ) );
         endEvent( pe.prefix, pe.name, s, mustMatchStart );

         if ( buildDom && root != null ) {
            // column ends just past the end tag's '>'; depth marks where contents end, at the end
            // tag's '<', or at the node's own position for an empty element.
            root.column = position;
            if ( mustMatchStart ) // was elem empty?
            {
               root.depth = root.position;
            } else
               root.depth = markupStart;
            // Whitespace between tags goes to onCharacters() and is never added to a node's text,
            // so with whitespace preserved an element holding only whitespace gets it as its text
            // here.
            if ( preserveWhitespace && root.getText().length() == 0
                  && root.depth > root.position ) {
               // check to see if this node was all whitespace
               boolean allWS = true;
               for ( int i = root.position; allWS && i < root.depth; i++ )
                  allWS = (charTable[(int) source.charAt( i )] & CM_SPACE) != 0;
               String cs = textBetween( root.position, root.depth );
               if ( allWS )
                  root.setText( cs );
            }

            // The outermost node has no parent, so root stays on it and ends up as the finished
            // tree.
            XPathNode parent = root.getParent();
            if ( parent != null ) {
               parent.addChild( root );
               root = parent;
            }
         }

         if ( trackElements ) {
            if ( openElements.isEmpty()
                  || !s.equals( openElements.lastElement() ) )
               throw new EncodingException( 201, "Unbalanced element tag: "
                     + s );

            // Only once the names match is the element popped, and each namespace declared in its
            // scope reported through onEndNamespace() before the scope closes.
            openElements.removeElementAt( openElements.size() - 1 );
            List nsDecls = namespaces.getCurrentScope();
            if ( nsDecls != null ) {
               XmlNamespace pair = null;
               for ( int i = 0; i < nsDecls.size(); i++ ) {
                  pair = (XmlNamespace) nsDecls.get( i );
                  onEndNamespace( pair.getUri() );
               }
            }
            namespaces.endScope();
         }
      } else {
         endEvent( "", keepPrefixes ? s : stripPrefix( s ), s, mustMatchStart );
      }
      nameStart = position;
      rawStart = contentEnd;
   }

   private void handleComment() {
      // nameStart..nameEnd holds the comment body, between "<!--" and the first "--".
      flushText( 0 );
      onComment(getNameText());
      rawStart = contentEnd;
   }

   private void handleProcessingInstr() {
      // The instruction text runs from after "<?" to before "?>", so <?xml version='1.0'?> gives
      // xml version='1.0'. Only the part after the first space is scanned for pairs, and an
      // encoding pair is remembered in encoding. Unless collectAttributes is set, the pairs sit in
      // attributes only while onDeclaration() runs and are cleared after it, so the handler can
      // read them through getAttributes() during that callback.
      flushText( 0 );
      String s;
      if ( nameStart < nameEnd )
         s = rangeText( nameStart, nameEnd );
      else
         s = "";

      // scan for name/value/name/value
      int i = s.indexOf( " " );
      if ( i > -1 ) {
        String attrString = s.substring( i + 1 );

        RegexMatcherCursor attributeParse = attrPattern.matcher( attrString );
        boolean foundMatch = attributeParse.hasMatch();
        if ( foundMatch ) {
            do {
                String cname = attributeParse.group( 1 );
                String cvalue = attributeParse.group( 3 );
                // sniff for charset
                if ( cname.equalsIgnoreCase( "encoding" ) )
                    encoding = cvalue;

                if ( collectAttributes ) {
                    onAttribute( cname, cvalue );
                } else {
                    attributes.add( new Attribute( cname, "", "", cvalue ) );
                }
            } while ( attributeParse.find() );
        }
      }

      onDeclaration(s);
      if ( !collectAttributes )
         attributes.clear();
      rawStart = contentEnd;
      nameStart = position;
   }

   private void handleDeclaration() {
      // The body from after '!' up to '>' is reported, so <!DOCTYPE html> gives DOCTYPE html.
      flushText( 0 );
      onProcessingInstr(getNameText());
      rawStart = contentEnd;
   }

   private void handleCData() {
      // Reached from state 24 with the section name between "<![" and the second '[' and the body
      // before "]]>", or from state 25 with a name alone; <![CDATA[x]]> gives name CDATA and value
      // x. Only a section named exactly CDATA adds its body to the DOM text, and moving textStart
      // past the section keeps the body from being sent again as text.
      String name = getNameText();
      String value = "";
      if ( textEnd > textStart )
         value = getText();
      onStartElement(name.trim(),value );

      if ( buildDom && name.equals( "CDATA" ) && root != null )
         root.text = new StringBuilder().append( root.text ).append( value )
                            .toString();
      rawStart = contentEnd;
      textStart = position;
      nameStart = position;
   }

   /**
    * A start tag pushes its entry so the end tag can reuse it. An end tag on an empty stack raises
    * 201; a top entry with the same original name is popped and returned, while a different name
    * gets a freshly resolved entry and the stack is left as it is for endElement()'s balance
    * check.
    */
   private PathEntry resolveElement( String s, boolean start ) throws EncodingException {
      PathEntry pe = null;
      if ( start ) {
         pe = makeElementInfo( s );
         elementStack.push( pe );
      } else {
         try {
            pe = elementStack.peek();
         } catch ( Exception ex ) {
            throw new EncodingException( 201, "Unbalanced element tag: " + s );
         }
         if ( pe.original.equals( s ) )
            elementStack.pop();
         else
            pe = makeElementInfo( s );
      }

      return pe;
   }

   private PathEntry makeElementInfo( String elemNs )
          throws EncodingException {
      String elemName;
      String prefix;
      // The split is made only at a colon past the first character, so ":a" stays whole with an
      // empty prefix and "x:y:z" gives prefix x and name y:z.
      int i = elemNs.indexOf( (int) ':' );
      if ( i > 0 ) {
         elemName = elemNs.substring( i + 1 );
         prefix = elemNs.substring( 0, i );
      } else {
         elemName = elemNs;
         prefix = "";
      }

      // look up pair by prefix
      String uri = resolvePrefix( prefix );
      return new PathEntry( prefix, elemName, uri, elemNs );
   }

   private String resolvePrefix( String prefix )
   {
      // Unlike attributes, an element's empty prefix is looked up like any other. A missing prefix
      // raises 202 unless element prefixes are ignored, in which case it is logged and the URI is
      // empty.
      XmlNamespace pair = namespaces.findByName(prefix);
      if ( pair == null ) {
         String msg = "Unknown element prefix (can't find namespace).";
         if ( !isIgnoreBadElementPrefixes() ) throw new EncodingException( 202, msg );
         logEvent( 202, msg );
         return "";
      } else {
         return pair.getUri();
      }
   }

   private String resolveAttrPrefix( String prefix )
   {
      // An unprefixed attribute gets no namespace and needs no lookup.
      if ( prefix == null || prefix.length() == 0 )
      {
         return "";
      }
      XmlNamespace pair = namespaces.findByName( prefix );

      if ( pair == null ) {
         String msg = "Unknown attribute prefix (can't find namespace).";
         if ( !isIgnoreBadAttributePrefixes() ) throw new EncodingException( 203, msg );
         logEvent( 203, msg );
         return "";
      } else {
         return pair.getUri();
      }
   }

   private String stripPrefix( String elemNs ) {
      // "x:a" becomes "a"; a leading colon is kept, as in makeElementInfo().
      int i = elemNs.indexOf( (int) ':' );
      return i > 0 ? elemNs.substring( i + 1 ) : elemNs;
   }

   /**
    * Used when content is not cached: before appending, it deletes the part of source no event
    * still needs and shifts every index back by the same amount. In text state with pending text
    * starting before rawStart, the cut stops at textStart to keep that text; otherwise it goes up
    * to rawStart. With rawStart 100, textStart 80 and state 0, 80 characters go, rawStart becomes
    * 80, and every index, position included, drops by 80; indexes inside the deleted part clamp to
    * 0.
    */
   private void appendRaw( String s )
   {
      // shift or decimate source buffer
      if ( state == 0 && textStart < rawStart ) {
         source.delete( 0, textStart );
         rawStart = textStart;
      } else if ( rawStart > 0 )
         source.delete( 0, rawStart < source.length() ? rawStart : source.length() );

      // retcon all scanner index values
      if ( rawStart > 0 ) {
         nameStart = nameStart < rawStart ? 0 : nameStart - rawStart;
         nameEnd = nameEnd < rawStart ? 0 : nameEnd - rawStart;
         textStart = textStart < rawStart ? 0 : textStart - rawStart;
         textEnd = textEnd < rawStart ? 0 : textEnd - rawStart;
         contentEnd = contentEnd < rawStart ? 0 : contentEnd - rawStart;
         position = position < rawStart ? 0 : position - rawStart;
         refStart = refStart < rawStart ? 0 : refStart - rawStart;
         refEnd = refEnd < rawStart ? 0 : refEnd - rawStart;
         rawStart = 0;
      }
      source.append( s );
   }

   /**
    * Sets up a path entry's information for attributes. This does not actually
    * associate it with any vector.
    */
   private PathEntry makeAttrInfo( String attrName )
          throws EncodingException {
      String uri = null;
      String label = attrName;
      String prefix = "";
      int index = attrName.indexOf( ':' );
      // A colon at index 0 does not separate a prefix, so ":a" stays whole as the label.
      if ( index > 0 ) {
         prefix = attrName.substring( 0, index );
         if ( prefix.equals( "xml" ) ) {
            uri = "http://www.w3.org/XML/1998/namespace";
         }
         label = attrName.substring( index + 1 );
      }

      // The fixed "xml" namespace is kept; any other prefix is resolved through the scope.
      if ( uri == null ) {
         uri = resolveAttrPrefix( prefix );
      }
      return new PathEntry( prefix, label, uri, attrName );
   }

   private void parse( int length ) throws EncodingException
   {
      // Lexes up to the given end index; errors held back during the block are then raised through
      // throwPendingErrors() while checkPending is set.
      scan(length);
      // determine whether the user wants an exception for data loss
      if (checkPending) {
         throwPendingErrors();
      }
   }

   private void scan( int length ) throws EncodingException
   {
      // Each pass reads the character at position and steps past it before dispatching on state,
      // so inside a case c sits at position - 1. Inner loops read further characters themselves
      // and return once position reaches length, leaving state as it is so the next block carries
      // on. Setting a state and then continue inside an inner loop ends that loop and lets the
      // outer one fetch the next character; cases 0 and 8 break out of the switch into the text
      // loop below, with c still to be handled.
      while (position != length) {
         char c = source.charAt( position );
         position++;
         switch (state) {
            case 0 : // translating text, handled below the switch
               break;
            case 2 : { // first character after '<'

               // here we translate false start tags.
               markupStart = position - 2;
               // markupStart is position - 2, the '<'. A character that cannot start a name and is
               // not '/', '?' or '!' makes the '<' plain text: in "a < b" the space after '<' is
               // given back and re-read in state 0, with textStart on the '<'.
               if (((charTable[(int) c] & CM_FIRST) == 0)
                     && (c != '/') && (c != '?') && (c != '!')) {
                  textStart = position - 2;
                  state = 0;
                  position--;
                  continue;
               }
               // Falls through with c, the first name character, still to be classified.
               state = 1;
            }
            // FALL THROUGH
            case 1 : { // element name
               // The name runs over CM_CHAR characters, and the first other character decides the
               // markup: '!' a comment, section or declaration, '/' right after '<' an end tag,
               // '?' a processing instruction. A '/' elsewhere, as in <br/>, ends the name and is
               // handled as part of a start tag.
               while (state == 1) {
                  if ((charTable[(int) c] & CM_CHAR) != 0) {
                     if (position == length) {
                        return;
                     }
                     c = source.charAt( position );
                     position++;
                     continue;
                  }
                  contentEnd = position;
                  switch (c) {
                     case '!' : // corner case for markup declarations
                        nameStart = position;
                        flushText( 0 );
                        state = 22;
                        continue;
                     case '/' :
                        if (source.charAt( position-2 ) == '<') {
                           state = 13;
                           nameStart = position;
                           continue;
                        }
                        break;
                     case '?' :
                        nameStart = position;
                        flushText( 0 );
                        state = 21;
                        continue;
                     default :
                        break;
                  }
                  // inside a script, markup is read back as text
                  if (inScript) {
                     // nameStart is just past the '<', so textStart lands on it and a tag such as
                     // <b> inside a script is sent as text; end tags, comments and instructions
                     // were matched above and still work, which lets </script> end the script.
                     textStart = nameStart - 1;
                     state = 0;
                     position--;
                     continue;
                  }
                  nameEnd = position - 1;
                  readStartTag();
                  if (c == '>') {
                     textStart = position;
                     // A '/' just before '>' marks an empty element.
                     if (source.charAt( position-2 ) == '/') {
                        finishEmptyTag();
                     } else {
                        startElement( false );
                     }
                     state = 8;
                     continue;
                  }
                  state = 3;
               }
               continue;
            }
            case 3 : { // looking for an attribute or the tag close
               // Spaces and stray slashes between attributes are skipped, with textStart following
               // along. A '>' closes the tag, as an empty element when a '/' precedes it; any
               // other character begins an attribute name at position - 1.
               while (((charTable[(int) c] & CM_SPACE) != 0) || (c == '/')) {
                  textStart = position;

                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               if (c == '>') {
                  contentEnd = position;
                  textStart = position;
                  if (source.charAt( position-2 ) == '/') {
                     finishEmptyTag();
                  } else {
                     startElement( false );
                  }
                  state = 8;
                  continue;
               }
               nameStart = position - 1;
               state = 4;
               continue;
            }
            case 4 : { // attr name
               // The name ends at whitespace, '>', '=' or '/'. Whitespace leads to state 5 to look
               // for '=', and '=' to state 6. At '>' or '/' the attribute has no value;
               // readAttrName() has left nameEnd before nameStart, so it is added with the empty
               // string, and '/' goes back to state 3, where the following '>' sees the slash.
               while (state == 4) {
                  boolean isSpace, isClose, isEquals, isSlash;
                  isSpace = (charTable[(int) c] & CM_SPACE) != 0;
                  isClose = c == '>';
                  isEquals = c == '=';
                  isSlash = c == '/';
                  if (!isSpace && !isClose && !isEquals && !isSlash) {
                     if ( position == length ) {
                        return;
                     }
                     c = source.charAt( position );
                     position++;
                     continue;
                  }
                  nameEnd = position - 1;
                  readAttrName();
                  if ( isSpace ) {
                     state = 5;
                     nameStart = position;
                     continue;
                  }
                  if ( isEquals ) {
                     state = 6;
                     continue;
                  }
                  nameEnd = position - 1;
                  finishAttribute();
                  if ( isClose ) {
                     textStart = position;
                     if ( source.charAt(position-2) == '/' )
                        finishEmptyTag();
                     else
                        startElement( false );
                     state = 8;
                     continue;
                  }
                  state = 3;
               }
               continue;
            }
            case 5 : { // name end
               // After a name and whitespace, '=' still assigns a value and '>' ends the tag and a
               // valueless attribute; any other character means the previous attribute had no
               // value and begins the next name, as in <input checked name=x>.
               while ((charTable[(int) c] & CM_SPACE) != 0) {
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               nameStart = position - 1;
               switch (c) {
                  case '=' :
                     state = 6;
                     continue;
                  case '>' :
                     contentEnd = position;
                     textStart = position;
                     nameEnd = position - 1;
                     finishAttribute();
                     if (source.charAt( position-2 ) == '/')
                        finishEmptyTag();
                     else
                        startElement( false );
                     state = 8;
                     continue;
                  default :
                     nameEnd = position - 1;
                     finishAttribute();
                     nameStart = position - 1;
                     state = 4;
                     continue;
               }
            }
            case 6 : { // attr value start
               // Whitespace after '=' is skipped. Quotes choose states 11 and 12 with the value
               // starting after the quote, '&' starts an unquoted value with an entity, and
               // anything else an unquoted value in state 7. A '>' here means '=' had no value: an
               // error with tracking, otherwise the attribute is closed with whatever lies between
               // '=' and '>'.
               while ((charTable[(int) c] & CM_SPACE) != 0) {
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }

               switch (c) {
                  case '"' :
                     state = 12;
                     nameStart = position;
                     continue;
                  case '&' :
                     // nameEnd still lies before nameStart, so state 15 adds no literal part ahead
                     // of the entity.
                     state = 15;
                     refStart = position;
                     accumulating = true;
                     pendingText.setLength(0);
                     continue;
                  case '\'' :
                     state = 11;
                     nameStart = position;
                     continue;
                  case '>' :
                     if (trackElements) {
                        throw new EncodingException( 204, "Invalid XML markup." );
                     }
                     contentEnd = position;
                     textStart = position;
                     nameEnd = position - 1;
                     finishAttribute();
                     if (source.charAt( position-2 ) == '/')
                        finishEmptyTag();
                     else
                        startElement( false );
                     state = 8;
                     continue;
                  default :
                     nameStart = position - 1;
                     state = 7;
                     continue;
               }
            }
            case 7 : { // attr value unquoted
               // The value ends at whitespace or '>', while an '&' moves to state 15 and gathers
               // pieces in pendingText. When '>' follows a '/', the slash ends an empty element
               // and is not part of the value: <a b=c/> gives b the value c.
               while (state == 7) {
                  boolean isClose = (c == '>');
                  if (c == '&') {
                     if (!accumulating) {
                        accumulating = true;
                        pendingText.setLength(0);
                     }
                     nameEnd = position - 1;
                     state = 15;
                     refStart = position;
                     continue;
                  }
                  if (((charTable[(int) c] & CM_SPACE) == 0) && !isClose) {
                     if (position == length) {
                        return;
                     }
                     c = source.charAt( position );
                     position++;
                     continue;
                  }
                  // trim whitespaces off end
                  nameEnd = position - 1;
                  boolean firstSlash = (source.charAt(position-2) == '/');
                  if (isClose && firstSlash)
                     nameEnd = position - 2;
                  contentEnd = position;
                  finishAttribute();
                  if (isClose) {
                     textStart = position;
                     if (firstSlash) {
                        finishEmptyTag();
                     } else {
                        startElement( false );
                     }
                     state = 8;
                     continue;
                  }
                  state = 3;
               }
               continue;
            }
            case 8 : { // after close
               // After a tag the whitespace run is skipped. It is then sent through onCharacters()
               // unless whitespace is preserved and a character other than '<' follows, in which
               // case it stays pending and leads the text run; either way the first non-space
               // character drops into the text loop.
               while ( (charTable[(int) c] & CM_SPACE) != 0) {
                  if ( position == length ) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               if ( ( c == '<' ) || !preserveWhitespace ) {
                  contentEnd = position - 1;
                  textEnd = position - 1;
                  nameStart = position - 1;
                  flushText( 1 );
               }
               state = 0;
               break;
            }
            case 11 : { // attr value in '
               // The value ends at the next single quote, and the attribute is finished before
               // state 3 looks for another. An '&' marks the literal part so far
               // (nameStart..nameEnd) for state 16 to add, unless skipEntities keeps it literal.
               while (state == 11) {
                  switch (c) {
                     case '&' :
                        if (!skipEntities) {
                           if (!accumulating) {
                              accumulating = true;
                              pendingText.setLength(0);
                           }
                           nameEnd = position - 1;
                           refStart = position;
                           state = 16;
                           continue;
                        }
                        break;
                     case '\'' :
                        nameEnd = position - 1;
                        finishAttribute();
                        state = 3;
                        continue;
                     default :
                        break;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 12 : { // attr value in "
               // Double-quoted counterpart of state 11, with entities read in state 17.
               while (state == 12) {
                  switch (c) {
                     case '"' :
                        nameEnd = position - 1;
                        finishAttribute();
                        state = 3;
                        continue;
                     case '&' :
                        if (!skipEntities) {
                           if (!accumulating) {
                              accumulating = true;
                              pendingText.setLength(0);
                           }
                           nameEnd = position - 1;
                           refStart = position;
                           state = 17;
                           continue;
                        }
                        break;
                     default :
                        break;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 13 : { // end tag name
               // A '/' after '<' not followed by a name-start character, as in "</ ", is no end
               // tag, and the characters go back to the text loop. Otherwise the name runs over
               // name characters and nameEnd lands on the first character after it.
               if ((source.charAt(position-2) == '/') && ((charTable[(int) c] & CM_FIRST) == 0)) {
                  textStart--;
                  state = 0;
                  position--;
                  continue;
               }
               while ((charTable[(int) c] & CM_CHAR) != 0) {
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }

               state = 29;
               nameEnd = position - 1;
            }
            // FALL THROUGH
            case 29 : { // end tag name read, waiting for the close
               // Whitespace between the name and '>' is skipped, and the first other character
               // ends the element. Anything but '>' leads to state 18, so "</a x>" still closes a,
               // with the rest an error when tracking.
               if ((charTable[(int) c] & CM_SPACE) == 0) {
                  contentEnd = position;
                  endElement( false );
                  state = c != '>' ? 18 : 8;
               }
               continue;
            }
            case 14 : { // character entity in text
               // The name runs over name characters and '#'. At its end the text before '&' is
               // flushed, readEntity() expands the reference, and textEnd is set past a ';' or
               // just before any other terminator so appendText() marks the reference consumed.
               while (state == 14) {
                  if (((charTable[(int) c] & CM_CHAR) == 0) && (c != '#')) {
                     contentEnd = position;
                     refEnd = position - 1;
                     flushText( 0 );
                     String s = readEntity( c );
                     textEnd = c == ';' ? position : position - 1;
                     appendText( s );
                     state = 0;
                     // An entity not ended by ';' gives its terminator back, so that character is
                     // lexed again as text, for example the '<' in "&amp<b>".
                     if ( c != ';' ) {
                        position--;
                        break;
                     }
                     continue;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 15 : { // parsing unquoted attribute entity to pending text
               while (state == 15) {
                  if (((charTable[(int) c] & CM_CHAR) == 0) && (c != '#')) {
                     contentEnd = position;
                     refEnd = position - 1;
                     String s = readEntity( c );
                     // nameStart..nameEnd is the literal text before the '&'; the check skips it
                     // when the value began with the entity and nameEnd still lies before
                     // nameStart. Afterwards nameStart begins the next literal piece, right after
                     // ';' or at the terminator given back.
                     if (nameEnd > nameStart) {
                        pendingText.append( rangeText( nameStart, nameEnd ) );
                     }
                     pendingText.append( s );
                     state = 7; // set back to unquoted attr
                     if ( c != ';' ) {
                        position--; // back up a char
                        nameStart = position;
                        break;
                     }
                     nameStart = position;
                     continue;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 16 : { // parsing single-quoted attribute entity to pending text
               while (state == 16) {
                  // Single-quoted counterpart of state 15; the literal part is appended unchecked
                  // because the '&' case of state 11 has just set nameEnd on the '&', which never
                  // lies before nameStart.
                  if (((charTable[(int) c] & CM_CHAR) == 0) && (c != '#')) {
                     contentEnd = position;
                     refEnd = position - 1;
                     String s = readEntity( c );
                     pendingText.append( rangeText( nameStart, nameEnd ) );
                     pendingText.append( s );
                     state = 11;
                     if ( c != ';' ) {
                        position--; // back up a char
                        nameStart = position;
                        break;
                     }
                     nameStart = position;
                     continue;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 17 : { // parsing double-quoted attribute entity to pending text
               while (state == 17) {
                  // Double-quoted counterpart of state 16, returning to state 12.
                  if (((charTable[(int) c] & CM_CHAR) == 0) && (c != '#')) {
                     contentEnd = position;
                     refEnd = position - 1;
                     String s = readEntity( c );
                     pendingText.append( rangeText( nameStart, nameEnd ) );
                     pendingText.append( s );
                     state = 12;
                     if ( c != ';' ) {
                        position--; // back up a char
                        nameStart = position;
                        break;
                     }
                     nameStart = position;
                     continue;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 18 : { // junk after an end tag name
               // Without tracking, characters up to '>' are dropped and lexing returns to text.
               if ( trackElements ) {
                  throw new EncodingException( 204, "Invalid XML markup." );
               }
               if (c == '>') {
                  state = 0;
               }
               continue;
            }
            case 19 : { // "<!-" read
               // A second '-' opens a comment whose body starts after "<!--"; otherwise the markup
               // is read as a declaration, and the character after "<!-" is consumed without being
               // examined.
               if (c == '-') {
                  nameStart = position;
                  state = 20;
                  continue;
               }
               state = 23;
               continue;
            }
            case 20 : { // comment body
               // The body is scanned for '-', and state 30 checks whether a second one follows.
               while (state == 20) {
                  if (c == '-') {
                     state = 30;
                     break;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 21 : { // processing instruction, waiting for "?>"
               // Ends at the first '>' preceded by '?'; nameEnd sits on the '?', so the text
               // passed on excludes "?>".
               while (state == 21) {
                  if (c == '>' && source.charAt(position-2) == '?') {
                     contentEnd = position;
                     nameEnd = position - 2;
                     handleProcessingInstr();
                     state = 8;
                     break;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 22 : { // "<!" read
               // "<!>" is skipped as an empty declaration; '[' starts a section name after "<![".
               switch (c) {
                  case '-' :
                     state = 19;
                     continue;
                  case '>' :
                     textStart = position;
                     state = 8;
                     continue;
                  case '[' :
                     nameStart = position;
                     state = 25;
                     continue;
                  default :
                     state = 23;
                     continue;
               }
            }
            case 23 : { // declaration body
               // Quoted strings and a bracketed part are passed over in states 26 to 28 so a '>'
               // inside them does not end the declaration; the first '>' outside them does.
               while (state == 23) {
                  switch (c) {
                     case '"' :
                        state = 27;
                        continue;
                     case '\'' :
                        state = 26;
                        continue;
                     case '>' :
                        contentEnd = position;
                        nameEnd = position - 1;
                        handleDeclaration();
                        state = 8;
                        continue;
                     case '[' :
                        state = 28;
                        continue;
                     default :
                        if (position == length) {
                           return;
                        }
                        c = source.charAt( position );
                        position++;
                        continue;
                  }
               }
               continue;
            }
            case 24 : { // CDATA body, waiting for "]]>"
               // textEnd lands on the first ']' of "]]>", so the body excludes the terminator.
               while (state == 24) {
                  if ((c == '>') && (source.charAt(position-2) == ']') && (source.charAt(position-3) == ']')) {
                     contentEnd = position;
                     textEnd = position - 3;
                     handleCData();
                     state = 0;
                     break;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 25 : { // "<![" read, section name
               // The name runs to the second '[', where the body begins; a "]>" before any '['
               // ends the section with a name alone.
               while (state == 25) {
                  if (c == '[') {
                     state = 24;
                     textStart = position;
                     nameEnd = position - 1;
                     break;
                  }
                  if ((c == '>') && (source.charAt(position-2) == ']')) {
                     contentEnd = position;
                     nameEnd = position - 2;
                     handleCData();
                     state = 0;
                     break;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 26 : { // single-quoted string in a declaration
               while (state == 26) {
                  if (c == '\'') {
                     state = 23;
                     continue;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 27 : { // double-quoted string in a declaration
               while (state == 27) {
                  if (c == '"') {
                     state = 23;
                     continue;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 28 : { // bracketed section in a declaration
               // Ends at the first ']', so brackets inside are not counted as nested.
               while (state == 28) {
                  if (c == ']') {
                     state = 23;
                     continue;
                  }
                  if (position == length) {
                     return;
                  }
                  c = source.charAt( position );
                  position++;
               }
               continue;
            }
            case 30 : { // '-' read inside a comment
               // Two dashes end the body, so "<!--x-->" reports x. The comment is sent here,
               // before the '>' is seen, with contentEnd one past position to cover the '>'
               // expected next; a single dash returns to the body.
               if (c == '-') {
                  contentEnd = position + 1;
                  nameEnd = position - 2;
                  handleComment();
                  state = 31;
                  continue;
               }
               state = 20;
               continue;
            }
            case 31 : { // comment end, waiting for '>'
               // In HTML comment mode, further dashes or whitespace may come before '>'. A dash
               // stays in this state.
               if (htmlComments) {
                  // The comment ended at the first "--", so in strict mode any character other
                  // than '>' after it, as in "<!-- a -- b -->", raises 204.
                  if (c == '-') {
                     state = 31;
                     continue;
                  }
                  if (Character.isWhitespace(c)) {
                     continue; // ignore all whitespace
                  }
               }
               if (c != '>') {
                  throw new EncodingException( 204, "Invalid XML: extra characters in comment declaration." );
               }
               textStart = position;
               state = 8;
               continue;
            }
            default :
               continue;
         }

         // translating text
         while (state == 0) {
            // Characters accumulate as pending text until '<', '&', or a line feed when newlines
            // are normalized. '<' ends the text just before itself and flushes it with trailing
            // whitespace split off before markup starts in state 2; '&' ends it just before the
            // reference and moves to state 14, unless skipEntities keeps it as text.
            switch (c) {
               case '\n' :
                  if (normalizeNewlines) {
                     contentEnd = position;
                     textEnd = position;
                     flushText( 3 );
                  }
                  break;
               case '&' :
                  if (!skipEntities) {
                     textEnd = position - 1;
                     refStart = position;
                     state = 14;
                     continue;
                  }
                  break;
               case '<' :
                  contentEnd = position - 1;
                  textEnd = position - 1;
                  nameStart = position;
                  flushText( 2 );
                  state = 2;
                  continue;
               default :
                  break;
            }
            if (position == length) {
               return;
            }
            c = source.charAt( position );
            position++;
         }
      }
   }

   private void copyCharTable()
   {
      // Copies only while the shared table is in use, so repeated calls keep one private copy and
      // this instance's changes stay out of charFlags.
      if ( charTable == charFlags )
      {
         charTable = new byte[ charFlags.length ];
         System.arraycopy( charFlags, 0, charTable, 0, charFlags.length );
      }
   }

   /**
    * Fired when the lexer emits a block of text.
    */
   public void onText(String s) {
      if ( handler != null ) handler.emitKey( s );
   }

   public void onNamespace(String s, String t) {
      if ( handler != null ) handler.emitField( s, t );
   }

   public void onEndNamespace(String s) {
      if ( handler != null ) handler.emitCount(s);
   }

   public void onCharacters(String c ) {
      if ( handler != null ) handler.emitName(c);
   }

   public void onTextList(String s, StringBuffer sb) {
      if ( handler != null ) {
    	  // The expansion travels in a one-element array so emitList() can replace it; the buffer
    	  // is then refilled from that element, which is how readEntity() returns a handler's
    	  // substitute.
    	  String[] replacement = { sb.toString() };
    	  handler.emitList( s, replacement );
    	  sb.setLength(0);
    	  sb.append(replacement[0]);
      }
   }

   public void startEvent( String prefix, String name, String uri, boolean mustMatchStart ) {
      // startElement() and endElement() pass the raw tag name, prefix included, as the third
      // argument.
      if ( handler != null ) {
    	  handler.emitFlagged( prefix, name, uri, mustMatchStart );
      }
   }

   public void endEvent( String prefix, String name, String uri, boolean mustEndEmpty ) {
      if ( handler != null ) handler.emitEntry( prefix, name, uri, mustEndEmpty );
   }

   public void onAttribute( String s, String t ) {
      if ( handler != null ) { }
   }

   public void onDeclaration( String s ) {
     // Receives "<?...?>" processing instructions from handleProcessingInstr().
     if ( handler != null ) handler.emitTag( s );
   }

   public void onComment( String s ) {
      if ( handler != null ) handler.emitValue(s);
   }

   public void onStartElement(String value, String depth) {
      // Receives CDATA and other "<![...[" sections from handleCData(): the section name and its
      // body go to emitPair().
      if ( handler != null ) handler.emitPair( value, depth);
  }


   public void onProcessingInstr( String s ) {
      // Receives "<!...>" declarations from handleDeclaration().
      if ( handler != null ) handler.emitLabel(s);
   }

	@Override
	public void logEvent(int messageCode, String messageText) {
		// resolvePrefix() and resolveAttrPrefix() report ignored unknown prefixes here as codes
		// 202 and 203.
		if (handler != null) {
			handler.emitCode(messageCode, messageText);
		}
	}

	// Names other callers use for the members above.

	public boolean exists( String path ) { return hasXPath( path ); }

	public boolean hasPath( String path ) { return hasXPath( path ); }

	public boolean hasElement( String path ) { return hasXPath( path ); }

	public boolean select( String path ) { return setXPath( path ); }

	public boolean selectPath( String path ) { return setXPath( path ); }

	public boolean selectElement( String path ) { return setXPath( path ); }

	/**
	 * Lexes one block like feed(); finishParse() is still needed after the last one.
	 */
	public void load( String data ) throws EncodingException { parse( data ); }

	/**
	 * Namespace-aware parsing tracks the open elements and their namespace scopes, so element
	 * prefixes resolve to their namespaces.
	 */
	public void setNamespaceAware( boolean value ) { trackElements = value; }

	public Vector getChildNodes() { return getChildren(); }

	/**
	 * The number of children of the current node, or 0 if there is none.
	 */
	public int getChildCount() { return current == null ? 0 : current.getChildCount(); }

	public int getNodeCount() { return getChildCount(); }

	/**
	 * The attributes of the current node.
	 */
	public Vector getAttributeNodes() { return current == null ? new Vector() : current.attributes; }

	/**
	 * The value of the current node's attribute with the name (with or without its prefix), or
	 * the empty string when it has none.
	 */
	public String getAttribute( String name )
	{
		// Matching is left to Attribute.matches(), and there is no errorOnEmptyAttr check here, so
		// a missing name always gives the empty string.
		Vector atts = getAttributeNodes();
		for ( int i = 0; i < atts.size(); i++ )
		{
			Attribute attribute = (Attribute) atts.elementAt( i );
			if ( attribute.matches( name ) ) return attribute.getValue();
		}
		return "";
	}

	/**
	 * The contents of the current node between its start and end tags, if content is cached.
	 */
	public String getContent() { return getXContents(); }

	public String getInnerXml() { return getXContents(); }

	/**
	 * The current node with its start and end tags, if content is cached.
	 */
	public String getOuterXml()
	{
		// Slices from the node's line to its column; endElement() sets column just past the end
		// tag's '>'.
		if ( current == null || !cacheContent ) return "";
		return textBetween( current.line, current.column );
	}

	/**
	 * When set, errors held back while lexing are raised after each block of input, as with the
	 * CheckPendingException option.
	 */
	public void setReportEvents( boolean value ) { checkPending = value; }
}
