package LanneTro;

// Holds an index together with a flag
class IndexedFlag
{
	int index;	
	
	boolean flag = false;
	
	IndexedFlag(int index)	{ this.index = index; }
}
