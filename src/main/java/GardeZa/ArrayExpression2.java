package GardeZa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Calls a function over a list of child items; the name CAST selects a different converter.
 */
public class ArrayExpression2 extends AbstractSingleItem
{
    private List <StepCursor> items2;
    private ProcedureWrapper                      converter;
	private ValueResult                    result;
    private Column                   outputType;
    private int                      ordinal = Integer.MAX_VALUE;
    private FunctionSymbol           function;
    private int                      returnType;
    
    ArrayExpression2(FunctionSymbol parent,String name,JoinKey  loader,ScalarFunction delegate)
    {
		super(name,loader);
		
		this.function = parent;
		this.returnType = delegate.getReturnType();
		this.converter = (name.equalsIgnoreCase("CAST") ? new KeyBlockLengthFunction(delegate) : new ProcedureWrapper(delegate));
       	assign(parent);
	}

    /**
     * The precision comes from the converter applied to the items, and the scale is derived from
     * that precision. The column is labelled as the function's call and typed by its result.
     */
    protected Column computeType() throws Exception
    {
    	int precision = converter.count(getArguments());
		
		return new Column(-1,null,null,null,null,null,getName(),getLabel(),returnType,precision,precision,PrecisionUtil.defaultScale(precision),
				PrecisionUtil.getJavaTypeName(returnType,null),false,false,false,true,false,false,false,null,null,null);
	} 

	@Override
	protected Column buildType()
	{
		// Before bind the precision is unknown, so only the name, label and type are given.
		return (outputType != null ? outputType : new Column(getName(),getLabel(),returnType,2000));
	}

	/**
	 * The alias of the call, as for an aggregate, or the function's name when it has none.
	 */
	@Override
	public String getLabel()
	{
		return function == null || CompareUtil.isEmpty(function.getAlias()) ? getName() : function.getAlias();
	}

    @Override
    public void replaceArgument(StepCursor prior,StepCursor item)
    {
    	List  list = getArguments();
		
		// A null prior appends the item; otherwise only the first identical reference is replaced,
		// and nothing changes if none is found.
		if (prior == null)
			list.add(item);
		else 
			for (int t = 0; t < list.size(); t++)
				if (list.get(t) == prior)
				{
					list.set(t,item);
					break;
				}		
		}
	 	
    @Override
    public  List <StepCursor>  getArguments()
    {
    	if (items2 == null)
    		items2 = new ArrayList <StepCursor>();
    	
    	return items2;
	}
    
    /**
     * The sort key its columns hand up, so that a function in the select list keeps its place
     * among the query's columns; without columns it sorts last.
     */
    @Override
    public int getOrdinal()
    {
    	return ordinal;
    }

    @Override
    public void setOrdinal(int ordinal)
    {
    	this.ordinal = ordinal;
    }

    /**
     * Under an aggregate or a condition the function hands its columns' sort key on up, as a
     * column does, so that an aggregate over it keeps its place too.
     */
    @Override
    public void setDisplayIndex(int index)
    {
    	setOrdinal(index);
    	if (getParent() != null)
    		getParent().setDisplayIndex(index);
    }

    @Override
    public boolean isConstant()
    {
    	for (StepCursor i : getArguments())
    		if (!i.isConstant())
    			return false;
    	
    	return true;
	}

    @Override
    public void prepare(DataSource3 table) throws Exception
    {
		for (StepCursor item : getArguments())
			item.bind(table);
			
		// Types are computed after every item is bound, since they depend on the bound items.
		outputType = computeType();
	}

    @Override
    public ValueResult evaluate(NodeList2 node) throws Exception 
    {
    	List   params = new ArrayList();
		
		for (StepCursor item : getArguments())
		{
			Object   val = item.evaluate(node).getValue();
			
			// Date arguments are turned into the engine's date value (DateValue2, which the
			// functions' converter reads) before the converter is invoked.
			if ( val != null && val instanceof Date)
				val = new DateValue2((Date) val);
			
			params.add(val);
		}
		
		// -99 marks an unknown SQL type when bind has not run.
		result = new ObjectValue(converter.invoke(params.toArray()),(outputType == null ? -99 : outputType.getSqlType()));
		
		return result;
	}

    @Override
    public ValueResult evaluateAll(NodeList2 node) throws Exception 
    {
    	List   params = new ArrayList();
		
		for (StepCursor item : getArguments())
		{
			ValueResult ce =  item.evaluateAll(node);
			
			if (ce != null)
			{
				Object   val = ce.getValue();
				
				if ( val != null && val instanceof Date)
					val = new DateValue2((Date) val);
				
				params.add(val);
			} 
			else
				params.add(null);
		}
		
		result = new ObjectValue(converter.invoke(params.toArray()),(outputType == null ? -99 : outputType.getSqlType()));
		
		return result;
	}

}
