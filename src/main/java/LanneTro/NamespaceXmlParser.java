/*
 * Sits between the XML events and XmlWriter's output. emit pushes one Element per start event (1)
 * and pops it on each end event (2), so the stack mirrors the open elements, and declareElement
 * files xmlns attributes as namespaces and the rest as attributes. Prefix lookups walk that stack
 * from the top down. The comma-separated patterns given to resolvePrefix become PathMatchers; the
 * first element a pattern matches stores that pattern in matchedFilter until the element closes,
 * and filterMode decides whether events inside or outside that subtree reach emitEvent.
 */
package LanneTro;

import java.util.Vector;

/**
 * Tracks one Element per open element so prefixes can be resolved, and drops events while a
 * configured filter says so.
 */
class NamespaceXmlParser
  extends XmlWriter
{
  private Vector       namespaceStack;
  private Vector       filters;
  private int          filterMode;
  /**
   * Pattern of the currently open matched element; it is non-empty only between that element's
   * start and end events.
   */
  private TextBuffer3  matchedFilter;
  private TextBuffer3  buffer = new TextBuffer3();
  protected TextBuffer3 transformOptions = new TextBuffer3();
  protected TextBuffer3 outputText = new TextBuffer3();

  //-->NamespaceXmlParser

  public NamespaceXmlParser( Object output,
                          Object errors )
  {
    super( output, errors );
    namespaceStack = new Vector();
    filters        = new Vector();
    matchedFilter  = new TextBuffer3();
    // reset2 leaves filterMode at 0; a PgpException thrown during this call is ignored.
    try
    {
      reset2();
    }
    catch( PgpException e ) { }
  }

  //-->handleProcessingInstr

  public String handleProcessingInstr()
  {
    return matchedFilter.getText();
  }

  //-->resolvePrefix

  public void resolvePrefix( String patterns )
  {
    StringList2 strings = new StringList2();
    splitTokens( patterns, ",", strings );
    filters.clear();
    for( int i = 0; i < strings.size(); i++ )
    {
      PathMatcher filter = new PathMatcher();
      filter.compile( strings.get( i ) );
      filters.add( filter );
    }
  }

  //-->scan

  public void scan( int s )
  {
    filterMode = s;
  }

  //-->handleDeclaration

  public int handleDeclaration()
  {
    return namespaceStack.size();
  }

  //-->resolveAttrPrefix

  public String resolveAttrPrefix( String name )
  {
    buffer.clear();
    if ( namespaceStack.size() > 0 )
    {
      Element elem = handleCData();
      elem.getAttribute( name, buffer);
    }
    return buffer.getText();
  }

  //-->resolveElement

  public String resolveElement( String prefix, boolean subs )
  {
    buffer.clear();
    // With subs true the search starts at the current element, otherwise at its parent; at depth 1
    // the parent start is -1, so the loop does not run and the buffer stays cleared.
    int start = subs ? namespaceStack.size() - 1 : namespaceStack.size() - 2;
    for( int i = start; i >= 0; i-- )
    {
      Element element = (Element) namespaceStack.get( i );
      // The nearest declaring element wins because the stack is searched from the innermost
      // element outwards.
      if ( element.getNamespace( prefix, buffer))
        break;
    }
    return buffer.getText();
  }

  //-->findNamespaceBelow

  public String findNamespaceBelow( String prefix, int start )
  {
    buffer.clear();
    for( int i = start; i >= 0; i-- )
    {
      Element element = (Element) namespaceStack.get( i );
      if ( element.getNamespace( prefix, buffer))
        break;
    }
    return buffer.getText();
  }

  //-->appendNamespaces

  public void appendNamespaces( StringList2 strings )
  {
    // The search starts below the top, so the current element's own declarations are left out.
    for( int i = namespaceStack.size() - 2; i >= 0; i-- )
    {
      Element element = (Element) namespaceStack.get( i );
      element.collectNamespaceNames( strings, true );
    }
  }

  //-->handleCData

  public Element handleCData()
  {
    if ( namespaceStack.size() == 0 )
      return null;
    else
      return (Element) namespaceStack.lastElement();
  }

  //-->elementAt

  public Element elementAt( int index )
  {
    if ( namespaceStack.size() == 0 )
      return null;
    else
      return (Element) namespaceStack.get( index );
  }

  //-->matchesNamespace

  public boolean matchesNamespace( String prefix,
                                   String namespace,
                                   String scheme )
  {
    TextBuffer3 context   = new TextBuffer3();
    TextBuffer3 name    = new TextBuffer3();
    TextBuffer3 schemes = new TextBuffer3();
    // splitQualifiedName fills schemes and name; a non-empty schemes part gives the key "xmlns:"
    // plus that part, otherwise the key is "xmlns", which matches the keys declareElement stores.
    splitQualifiedName( prefix, schemes, name );
    if ( schemes.length() > 0 )
    {
      context.setText( "xmlns:" );
      context.append( schemes.getText() );
    }
    else
      context.setText( "xmlns" );
    // True only when the local part equals namespace and the URI bound to that key on the current
    // element or an ancestor matches scheme under sameText.
    return name.equals( namespace ) &&
           sameText( resolveElement( context.getText(),
                              true),
                       scheme );
  }

  //-->reset2

  @Override
  public void reset2()
  {
    super.reset2();
    filterMode = 0;
  }

  //-->collectAttributes

  private void collectAttributes( StringList2 names,
                                  StringList2 values )
  {
    int size = attributes.size();
    for( int i = 0; i < size; i++ )
    {
      TextBuffer3 buffer = new TextBuffer3();
      Attribute   attr   = (Attribute) attributes.get( i );
      String      prefix = attr.getPrefix();
      String      name   = attr.getName();
      String      value  = attr.getValue();
      // Names are rebuilt as prefix:name, or as the bare name when the prefix is empty, so xmlns:a
      // and xmlns both reach declareElement whole.
      buffer.setText( prefix );
      if ( buffer.length() > 0 )
        buffer.append( ":" );
      buffer.append( name );
      names.add( buffer.getText() );
      values.add( value );
    }
  }

  //-->declareElement

  private void declareElement( Element element,
                               String      name )
  {
    StringList2 names  = new StringList2();
    StringList2 values = new StringList2();
    element.setName( name );
    collectAttributes( names, values );
    for( int i = 0; i < names.size(); i++ )
    {
      String attrName  = names.get( i );
      String value = values.get( i );
      // Both the default declaration and prefixed ones start with xmlns, so both become namespaces
      // keyed by their full attribute name.
      if ( startsWith( attrName, "xmlns" ))
        element.addNamespace( attrName, value );
      else
        element.addAttribute( attrName, value );
    }
  }

  //-->matchElement

  private boolean matchElement( Element element )
  {
    for( int i = 0; i < filters.size(); i++ )
    {
      // The new element is already pushed, so its parent sits second from the top; a root element
      // gets null.
      Element parent = namespaceStack.size() < 2 ? null :
      (Element) namespaceStack.get( namespaceStack.size() - 2 );
      PathMatcher filter = (PathMatcher) filters.get( i );
      filter.update( parent, element );
    }
    // While a match is open no new one starts, so nested elements never replace the outer pattern,
    // although every filter still receives the update above.
    if ( matchedFilter.length() > 0 )
      return false;
    for( int i = 0; i < filters.size(); i++ )
    {
      PathMatcher filter = (PathMatcher) filters.get( i );
      // Filters are tried in the order they were given, and the first match wins.
      if ( filter.matches( element ))
      {
        matchedFilter.setText( filter.getPattern() );
        return true;
      }
    }
    return false;
  }

  //-->isFilterActive

  private boolean isFilterActive()
  {
    if ( filters.size() > 0 )
    {
      // Mode 0 passes only events inside a matched subtree, mode 1 passes only events outside it,
      // and mode 2 or any other value passes everything; with no filters, everything passes.
      switch( filterMode )
      {
        case 0:
          return matchedFilter.length() == 0;
        case 1:
          return matchedFilter.length() > 0;
        case 2:
          return false;
        default:
          return false;
      }
    }
    return false;
  }

  //-->emit

  @Override
  protected void emit(
                  int    event,
                  String schemes,
                  String prefix,
                  String name,
                  String namespace )
  {
    if ( event == 1 )
    {
      Element element = new Element();
      namespaceStack.add( element );
      element = handleCData();
      declareElement( element, name );
      // Matching runs before the emit check, so in mode 0 the matched element's own start event
      // already passes.
      if ( matchElement( element ))
        element.setMatched( true );
      if ( !isFilterActive() )
        emitEvent( event, schemes, prefix, name, namespace );
    }
    else
    if ( event == 2 )
    {
      // The end event is checked before the match is cleared, so in mode 0 the matched element's
      // end event also passes, and in mode 1 it is dropped.
      if ( !isFilterActive() )
        emitEvent( event, schemes, prefix, name, namespace );
      Element element = handleCData();
      if ( element.isMatched() )
        matchedFilter.clear();
      namespaceStack.removeElementAt( namespaceStack.size() - 1 );
    }
    else
    if ( !isFilterActive() )
      emitEvent( event, schemes, prefix, name, namespace );
  }

} // class NamespaceXmlParser
