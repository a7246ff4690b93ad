/*
 * Represents a named function with its argument items, as a named entity whose alternate name is
 * either given or built from the name and the argument signatures. buildName walks the arguments
 * through signatureOf, which recurses into nested functions and into both sides of binary
 * expressions, joining the pieces with underscores. The vararg flag records whether an alternate
 * name was given; hasDistinctNames and clone pass it on. getType reads a string value from the
 * bound engine's transform when there is one.
 */
package GardeZa;

public final class FunctionSymbol extends NamedEntity 
implements SourceVisitor
{
	public static final String FUNCTION_PREFIX = "fn ";
	private final CloneableList<AbstractItem> arguments;
	private final boolean vararg;
	private final String returnType;
	/**
	 * Without an alternate name, one is built from the arguments, and the symbol counts as not
	 * having distinct names.
	 */
	public FunctionSymbol(String primaryName, CloneableList<AbstractItem> arguments) {
		this(primaryName, buildName(primaryName, arguments),
		arguments, false, null);
	}
	public FunctionSymbol(String primaryName, CloneableList<AbstractItem> arguments, String returnType) {
		this(primaryName, buildName(primaryName, arguments),
		arguments, false, returnType);
	}
	/**
	 * Giving an alternate name marks the symbol as having distinct names.
	 */
	public FunctionSymbol(String primaryName, String alternateName,
	CloneableList<AbstractItem> arguments) {
		this(primaryName, alternateName, arguments, true, null);
	}
	public FunctionSymbol(String primaryName, String alternateName,
	CloneableList<AbstractItem> arguments, String returnType) {
		this(primaryName, alternateName, arguments, true, returnType);
	}
	private FunctionSymbol(String primaryName, String alternateName,
	CloneableList<AbstractItem> arguments, boolean vararg, String returnType) {
		super(primaryName, alternateName);
		this.arguments = arguments;
		this.vararg = vararg;
		this.returnType = returnType;
	}
	@Override
	public boolean matchesName(String name) {
		// Matches against the primary name only, without regard to case. A null or empty name
		// never matches.
		return !StringUtil.isNullOrEmpty(name) ? name.equalsIgnoreCase(getPrimaryName()) : false;
	}
	public CloneableList<AbstractItem> getArguments() {
		return this.arguments;
	}
	public String getReturnType()  {
		return returnType;
	}
	public String getName() { return getPrimaryName(); }
	public String getFunctionName() { return getPrimaryName(); }
	public String getSecondaryName() { return getAlternateName(); }
	public String getAlias() { return getAlternateName(); }
	public String getPosition() { return getAlternateName(); }
	/** The function's name, which an aggregate node over the call is named by and matched on. */
	public String getExpression() { return getPrimaryName(); }
	/**
	 * The name built from the function's name and the signatures of its arguments, as given to a
	 * function without an alternate name.
	 */
	public String getSignature() { return buildName(getPrimaryName(), arguments); }
	public CipherEngine4 getTypeInfo() { return getBinding(); }
	@Override
	public boolean isEmpty() {
		return false;
	}
	@Override
	public TypedValue getType() {
		// Calls the transform with null. Any exception is ignored and leaves the value "", and a
		// null result becomes the text "null" through string concatenation.
		CipherEngine4 data = getBinding();
		if (data != null && data.transform != null) {
			EncodedTransform cell = data.transform;
			Object value = "";
			try {
				value = cell.transform(null);
			} catch (Exception e) {
				//ignore
			}
			return new TypedValue(DataType.STRING, value + "");
		}
		return TypedValue.empty();
	}
	@Override
	public Object clone() {
		// The copy shares the same arguments list with this symbol. copyFrom brings over the
		// remaining inherited state.
		FunctionSymbol copy = new FunctionSymbol(getPrimaryName(),
		getAlternateName(), getArguments(), hasDistinctNames(), returnType);
		copy.copyFrom(this);
		return copy;
	}
	@Override
	public boolean hasDistinctNames() {
		return vararg;
	}
	public boolean isFunction() {
		return getPrimaryName().startsWith(FUNCTION_PREFIX);
	}
	private static String buildName(String primaryName, CloneableList<AbstractItem> arguments) {
		StringBuffer res = new StringBuffer();
        // A null primary name gives "" whatever the arguments. An argument whose signature is
        // empty adds nothing, so no doubled underscores appear. "SUM" with named entities A and B
        // gives "SUM_A_B".
        if (primaryName != null) {
            res.append(primaryName);
            for (AbstractItem size : arguments) {
                // CellReference arguments are left out unless StringUtil.matches accepts "EXPR"
                // against the primary name.
                if (size instanceof CellReference &&
                    !StringUtil.matches("EXPR", primaryName)) {
                    continue;
                }
                String itemName = signatureOf(size);
                if (itemName != null && itemName.length() > 0) {
                    res.append("_").append(signatureOf(size));
                }
            }
        }
        return res.toString();
    }
	private static String signatureOf(AbstractItem item) {
		// FunctionSymbol must be tested before NamedEntity, because it is one and would otherwise
		// lose its argument part. A nested F(B) inside SUM yields "SUM_F_B".
		if (item instanceof FunctionSymbol) {
			FunctionSymbol fun = (FunctionSymbol)item;
            return buildName(fun.getPrimaryName(), fun.getArguments());
		}
		if (item instanceof NamedEntity) {
			return escapeName(((NamedEntity)item).getPrimaryName());
        }
        if (item instanceof BinaryExpression2) {
			BinaryExpression2 expr = (BinaryExpression2)item;
            AbstractItem left = expr.getLeft();
            AbstractItem right = expr.getRight();
            StringBuilder sb = new StringBuilder();
            sb.append(signatureOf(left)).append("_").append(signatureOf(right));
            return sb.toString();
        }
		// Only an empty CellReference contributes, as its type's string form; any other item gives
		// "".
		if (item instanceof CellReference && item.isEmpty()) {
			TypedValue type = item.getType();
            return type.asString("");
		}
		return "";
	}
	private static String escapeName(String name){
		String res = "";
        for (int i = 0; i < name.length(); i++) {
			// Non-name characters are replaced by StringUtil.escapeChar, except when
			// StringUtil.isLiteral accepts the text built so far.
			if (StringUtil.isNameChar(name.charAt(i)) || StringUtil.isLiteral(res))   {
				res += name.charAt(i);
			}
            else {
				res += StringUtil.escapeChar((int)name.charAt(i));
			}
		}
		return res;
	}
}
