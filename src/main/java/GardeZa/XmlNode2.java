package GardeZa;

import java.util.Vector;

/**
 *  Tree node for XML structure.
 *
 *<h3 class="new">Examples:</h3>
 *
 * <pre class="codeHtml">
 * <span class="kw">public static void</span> main(String[] args)
 *   <span class="kw">throws</span> ApiException2
 *  {
 *    <span class="cm">// create a root node.</span>
 *    XmlNode2 root = <span class="kw">new</span> <span class="me1">XmlNode2</span>("<span class="st0">TABLE</span>");
 *    
 *    <span class="cm">// create another node, and add it as a child of the root.</span>
 *    XmlNode2 row = <span class="kw">new</span> <span class="me1">XmlNode2</span>("<span class="st0">ROW1</span>");
 *    root.<span class="me1">addChild</span>(row);
 *    row.<span class="me1">setParent</span>(root); 
 *    
 *    <span class="cm">// create a grandchild of the root  ( <code>&lt;TABLE/ROW1/HEADING&gt;&lt;/HEADING&gt;</code> )</span>
 *    XmlNode2 heading = <span class="kw">new</span> <span class="me1">XmlNode2</span>("<span class="st0">HEADING</span>");
 *    row.<span class="me1">addChild</span>( heading );
 *   heading.<span class="me1">setParent</span>( row );
 * }
 * </pre>
 *
 **/

public class XmlNode2
 {
  
  /**
   * Element name; setName rejects null or empty, but reset sets it to "" directly.
   */
  private String name;
  private String value;
  /**
   * attrNames and attrValues are parallel lists: entry i of one pairs with entry i of the other,
   * so they must always grow and shrink together.
   */
  private Vector  attrNames;
  private Vector  attrValues;	  
  private XmlNode2 parent = null;
  private Vector  children;
  
  private boolean cdata;
  
   /**
    * Nodes built through the shorter constructors have cdata set to true, so their values are
    * escaped when written.
    */
   public XmlNode2( String elementName ) throws ApiException2
    {
     this ( elementName, null, null, null, true );
    }
    
   public XmlNode2( String elementName , String value ) throws ApiException2 
    {
     this ( elementName, value, null, null, true );
    }
   
   public XmlNode2( String elementName , String attributeName, Vector children ) throws ApiException2 
    {
     this ( elementName, null, attributeName, children, true );
    }
  
   public XmlNode2( String elementName , String value, String attributeName, Vector children ) throws ApiException2 
    {
     this ( elementName, value, attributeName, children, true );
    }
  
   public XmlNode2( String elementName , String value, String attributeName, Vector children,boolean cdata ) throws ApiException2 
    {
     setName ( elementName );
     
     // Always true in a constructor; the lists are created here so every later add has a target.
     if ( this.attrNames == null )
      {
      attrNames = new Vector();
      attrValues = new Vector();
      }
      
     // When an attribute name is given, the value argument becomes that attribute's value and the
     // element text is left empty.
     if (! StringUtil.isNullOrEmpty(attributeName) )
      {	
      attrNames.add( attributeName );
      attrValues.add( value );		
      this.setValue("");
      }
     else
        this.setValue(value);
     

     this.cdata = cdata;
     // A supplied children vector is kept as given, not copied, so later changes through either
     // reference affect both.
     if ( children == null )
        this.children = new Vector();
     else
      this.children   = children;
    }
  
   /**
    * @return name
    */
   public String getName() 
    {
     return name;
    }

   /**
    * @param name name to set
    */
   public void setName(String name) throws ApiException2 
    {
     
     // An empty name throws, so a node built by a constructor always has a non-empty name.
     if (StringUtil.isNullOrEmpty(name)) throw new ApiException2("XmlNode Error", "You must specify an element name.");
     this.name = name;
    }

   /**
    * @return value
    */
   public String getValue() 
    {
     return value;
    }
    
   /**
    * @return escaped value
    */
   public String getEscapedValue() 
    {
     // Null or empty values are returned as is, without escaping.
     if (StringUtil.isNullOrEmpty(value)) return value;
     else return StringUtil.escapeXml(value);
    }

   
   
   /**
    * @param value value to set
    */
   public void setValue(String value) 
    {
     // Null is stored as "", so getValue never returns null after a setter call.
     if (StringUtil.isNullOrEmpty(value)) this.value = "";
     else
      this.value = value;
    }

   /**
    * @param cdata whether the value is escaped when written
    */
   public void setCdata(boolean cdata) 
    {
     this.cdata = cdata;   
    }

   /**
    * @return attrNames
    */
   public Vector getAttrNames() 
    {
     return attrNames;
    }

   /**
    * @return attrValues
    */
   public Vector getAttrValues() 
    {
     return attrValues;
    }
    
   /**
    * @param parent parent to set
    */
   public void setParent(XmlNode2 parent) throws ApiException2 
    {
     // Only this node's pointer is set; the parent's children list is left untouched, so addChild
     // must be called separately.
     this.parent = parent;
    }

   /**
    * @return parent
    */
   public XmlNode2 getParent() 
    {
     return parent;
    }

   /**
    * @return children
    */
   public Vector getChildren() 
    {
     return children;
    }
  
    public XmlNode2 getChild( int ndx )
     {
      // Throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
      return (XmlNode2) children.get( ndx );
     }
    
   /**
    * Adds a child node
    * @param node the node to add
    */
   public void addChild(XmlNode2 node) 
    {
     this.getChildren().add( node );
    }
  
   /**
    * Clears all the child nodes of this node.
    */
   public void clearChildren() throws ApiException2 
    {
     this.getChildren().clear();
    }
 
   /**
    * Add an attribute name and a value
    * @param name name of the attribute ( ie RealName )
    * @param value value of that attribute ( ie Chuck Norris )
    */
   public void addAttribute(String name, String value)
    {
     // An attribute with a null or empty name is silently dropped, which keeps the two lists the
     // same length.
     if (!StringUtil.isNullOrEmpty(name)) 
      {
      this.attrNames.add(name);
      this.attrValues.add(value);	
      }	
    }
  
   /**
    * Leaves name as "", which setName would reject; the node must be renamed before it is written.
    */
   public void reset()
    {
     this.name = "";
     this.value = "";
     this.attrNames.clear();
     this.attrValues.clear();
     this.parent = null;
     this.children.clear();
     this.cdata = false; 
    }

   public void writeTo(String space, StringBuilder output ) 
    {
     writeTo( space, output, true );
    }
    
   /**
    * With includeSpaces, each child is indented two spaces more than its parent and starts on a
    * new line after "\r\n".
    */
   public void writeTo(String spaceBefore, StringBuilder output, boolean includeSpaces ) 
   {
	    if(includeSpaces) 
		{
		 // start the node on a new line.
		 if (output.length()>0) output.append("\r\n");
		}
	    
	    output.append(spaceBefore).append("<");
	    
	    // The name "~empty~" writes tags with no name, such as "<>" and "</>".
	    if (!getName().equals("~empty~"))
	    	 output.append(getName());

	    
		    for (int i=0; i < getAttrNames().size();i++)
		     {
		      String attrName = (String) attrNames.get(i);
		      String attrValue = (String) attrValues.get(i);
		      // Null or empty attribute values are written without escaping; a null value is
		      // written as empty.
		      if (attrValue == null) attrValue = "";
		      if (!StringUtil.isNullOrEmpty(attrValue)) attrValue = StringUtil.escapeXml(attrValue);
		      output.append(" ").append(attrName).append("=");
		      output.append("\"").append(attrValue).append("\"");
		     }
		  
		    output.append(">");
		    
	    // A node with children writes only the children and ignores its own value.
	    if (this.getChildren().size()>0)
		 {
	     for (int i=0; i < this.getChildren().size();i++)
		   {
    		if (!includeSpaces)
    		{
    		  getChild(i).writeTo("",output,includeSpaces);
    		}
    		else
    		{
    		  getChild(i).writeTo(spaceBefore + "  ",output,includeSpaces);	
    		}
		   }
     if (includeSpaces) output.append("\r\n");
     output.append(spaceBefore).append("</");
     if (!getName().equals("~empty~"))
    	 output.append(getName());
     output.append(">");
		 }
		else
         {
		  // cdata true means the value is escaped, e.g. "a<b" becomes escaped text; false writes
		  // it raw.
		  if (cdata) 
		  {
		     output.append(this.getEscapedValue());
		  }
		  else
		  {
		    output.append(this.getValue());
		  }
	      output.append("</");
          if (!getName().equals("~empty~"))
        	  output.append(getName());
	      output.append(">");
         }
	 }

}
