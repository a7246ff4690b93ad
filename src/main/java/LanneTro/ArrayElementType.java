package LanneTro;

/**
 * <p>
 * An array DataNode. When a fixed length is given, each child is a clone of the
 * element template with the child's index assigned to its 'value' property.
 * </p>
 */
class ArrayElementType extends DataNode
{
	private int fixedLength;
	private DataNode elementTemplate;

	/**
	 * Constructs an instance of this class.
	 * 
	 * @param value
	 *            The value of this node.
	 * @param elementTemplate
	 *            A node to be used as the template for each child node.
	 * @param numChildren
	 *            If -1 then the actual children of this node are used. If greater
	 *            than or equal to zero then this is the number of children, each
	 *            being a clone of the template.
	 */		
	protected ArrayElementType(Object value, DataNode elementTemplate, int numChildren)
		{
		super(value, DataNode.NodeType.Array);
		this.elementTemplate = elementTemplate;
		this.fixedLength = numChildren;
		}


	/**
	 * A zero-argument constructor for use only when cloning.
	 */
	private ArrayElementType()
		{
		}
		

	@Override
	public int getChildCount()
		{
		// A fixed length of zero or more overrides the real children; -1 falls back to them.
		if( this.fixedLength > -1 ) return this.fixedLength;
		return super.getChildCount();
		}


	@Override
	public DataNode getChild(int pos)
		{
		if( this.fixedLength > -1 )
			{
			// Each call builds a new clone, so changes to a returned child are not kept and two
			// calls for one position return distinct objects.
			DataNode dataIntf = this.elementTemplate.clone();
			dataIntf.value = pos;
			return dataIntf;
			}
		
		return super.getChild(pos);
		}


	@Override
	public DataNode clone()
		{
		ArrayElementType cloned = new ArrayElementType();
		cloned.copyFrom(this);
		cloned.fixedLength = this.fixedLength;
		// The template is shared by reference between the original and the clone.
		cloned.elementTemplate = this.elementTemplate;
		return cloned;
		}		
	

}
