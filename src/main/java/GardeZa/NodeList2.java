/*
 * Combines List<ValueResult> with NodeList and adds indexed node access, insertion, appending
 * another list and a copy that may throw.
 */
package GardeZa;

import java.util.List;

public interface NodeList2	
    extends List<ValueResult>, NodeList
{
	int getCount();
  
    int getDepth();
    

    int getSize();


    ValueResult getNode(int index);


    void addNode(ValueResult element);
    
    
    void insertNode(ValueResult element);


    NodeList2 copy() throws Exception;


    int getIndex();


    void appendList(NodeList2 list);
}
