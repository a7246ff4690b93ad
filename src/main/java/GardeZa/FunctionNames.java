package GardeZa;

public class FunctionNames extends FunctionBase {

	public static String AVG 		= "AVG";
	public static String STDEV 		= "STDEV";
	public static String STDEVP 	= "STDEVP";
	public static String VAR 		= "VAR";
	public static String VARP 		= "VARP";
	public static String SUM 		= "SUM";
	public static String MAX 		= "MAX";
	public static String MIN		= "MIN";
	public static String COUNT		= "COUNT";
	public static String COUNT_BIG  = "COUNT_BIG";
	
	protected FunctionNames(String name, int functType) {
		super(name, functType, 1, 1);
	}
	
	protected FunctionNames(String name) {
		// -99 marks the type as unspecified, the same marker that resolveType and getResultScale
		// check.
		super(name, -99, 1, 1);
	}
	
	
	@Override
	public boolean isAggregate() {
		return true;
	}
	
	@Override
	public Object evaluate(Object[] args) throws Exception {
		// aggregates processed separately
		return null;
	}
	
    @Override
    public boolean isWindowable() { return true; } // aggregates are windowable by default
	
	
	/**
	 * Priority: an explicitly defined binding type other than -99, then the type of a literal
	 * argument, then the binding type of a function definition argument (returned even when it is
	 * -99), then this function's own return type.
	 */
	public int resolveType(FunctionSymbol call, Node arg) {
		// Keep this lookup order in step with getResultScale, which resolves the scale the same
		// way.
		CipherEngine4 bmf = call.getBinding();
		if (bmf != null && bmf.getDefinition() != null) {
			int fixedType = bmf.getDefinition().getDataType();
			if (fixedType != -99)
				return fixedType;
		}
		if (arg instanceof CellReference)
			return ((CellReference) arg).getType().getSqlType();
		if (arg instanceof TypedFunctionItem) {
			bmf = ((TypedFunctionItem) arg).getBinding();
			if (bmf != null && bmf.getDefinition() != null)
				return bmf.getDefinition().getDataType();
		}
		return getReturnType();
	}

	public int getResultScale(FunctionSymbol call, AbstractItem arg) {
		
		CipherEngine4 bmf = call.getBinding();
        
		// look for an explicitly defined binding
        if (bmf != null && bmf.getDefinition() != null) {
            int fixedScale = bmf.getDefinition().getScale();
    	
            // -99 means the scale is unspecified
            if (fixedScale != -99)
                return fixedScale;
        }
        
        // try get the scale of an literal argument
        if (arg instanceof CellReference)
        	return PrecisionUtil.getScale(((CellReference)arg).getType().getSqlType());

        // try to get the scale of a function definition argument
        if (arg instanceof TypedFunctionItem) { 
        	bmf = ((TypedFunctionItem) arg).getBinding();
        	
            // Unlike the call's own binding, an argument's binding scale is returned even when it
            // is -99.
            if (bmf != null && bmf.getDefinition() != null)
        		return bmf.getDefinition().getScale();
        }

        // Subclasses can override defaultScale to change only this last fallback.
        return defaultScale();
	}	

	/**
	 * The default scale of this function's return type.
	 */
	protected int defaultScale() {
		return PrecisionUtil.getScale(getReturnType());
	}
}
