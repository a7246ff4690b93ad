/*
 * Builds one EdmTypedElement for each numbered Property under the path's current XPath, stopping
 * at the first index setPath rejects, then points the path back at its start.
 */
package LanneTro;

import java.util.Vector;

class XmlPropertyList extends DocumentedItem 
{
   private Vector properties = new Vector();

   public Vector getProperties() 
   {
   	return(properties);
   }

   public XmlPropertyList(String entityName,PropertyList path, int level) 
   {
        super(entityName, path, level);

        String root=path.getXPathValue();
        int i = 1; // XPath is 1 indexed
        while( path.setPath(root+"/Property["+i+"]") ) 
        {
            properties.add(new  EdmTypedElement(getName(), path, level));
            i++;
        }
        // Returns the path to root after the loop's setPath calls moved it.
        path.requirePath(root);
   }
}
