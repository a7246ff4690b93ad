package GardeZa;

import java.util.List;

public interface NodeList2	
    extends List<CloneableValue>, NodeList
{
	int getCount();
  
    int getDepth();
    

    /**
     * Meant to be read together with getCount and getDepth.
     */
    int getSize();


    CloneableValue getNode(int index);


    void addNode(CloneableValue element);
    
    
    void insertNode(CloneableValue element);


    NodeList2 copy() throws Exception;


    int getIndex();


    void appendList(NodeList2 list);
}
