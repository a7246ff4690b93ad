package GardeZa;

/**
 * This is the base for named functions with a return type and an argument-count range. A bound
 * of -1 means that side is not limited.
 */
public abstract class FunctionBase implements ScalarFunction {
    /**
     * This one static converter is shared by every function subclass.
     */
    protected static final ValueConverter converter = new ValueConverter();
    protected static final ValueConverter Convert = converter;

    private final String name;
    private final int returnType;
    private final int minArgs;
    private final int maxArgs;

    public FunctionBase(String name, int returnType, int minArgs, int maxArgs) {
        this.name = name;
        this.returnType = returnType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getReturnType() {
        return this.returnType;
    }

    @Override
    public int getMaxArgs() {
        return this.maxArgs;
    }

    @Override
    public int getMinArgs() {
        return this.minArgs;
    }

    @Override
    public boolean isDeterministic() {
        return true;
    }

    public boolean isAggregate() {
        return false;
    }

    /**
     * Scalar functions are not windowable; aggregates are, unless they say otherwise.
     */
    public boolean isWindowable() {
        return false;
    }

    /**
     * Whether the function takes a varying number of arguments.
     */
    public boolean isVariadic() {
        return minArgs != maxArgs;
    }

    public abstract Object evaluate(Object[] args) throws Exception;

    @Override
    public Object invoke(Object[] args) throws Exception {
        return evaluate(args);
    }

    /**
     * Throws when the number of arguments is outside the allowed range. A null args array counts
     * as zero arguments.
     */
    protected void checkArguments(Object[] args) throws Exception {
        int count = args == null ? 0 : args.length;
        // When the bounds are equal, only the listed exact counts are checked. Exact counts of 6,
        // or of 9 and above, are not checked at all and pass.
        if (this.minArgs == this.maxArgs) {
            if (this.minArgs == 0 && count != 0) {
                throw ErrorFactory2.create("Function", ErrorFactory2.localize("No parameters are accepted."), new Object[0]);
            }
            if (this.minArgs == 1 && count != 1) {
                throw ErrorFactory2.create("Function", ErrorFactory2.localize("You must set one parameter."), new Object[0]);
            }
            if (this.minArgs == 2 && count != 2) {
                throw ErrorFactory2.create("Function", ErrorFactory2.localize("Two parameters are required."), new Object[0]);
            }
            if (this.minArgs == 3 && count != 3) {
                throw ErrorFactory2.create("Function", ErrorFactory2.localize("You must set three parameters."), new Object[0]);
            }
            if (this.minArgs == 4 && count != 4) {
                throw ErrorFactory2.create("Function", ErrorFactory2.localize("You must set four parameters."), new Object[0]);
            }
            if (this.minArgs == 5 && count != 5) {
                throw ErrorFactory2.create("Function", ErrorFactory2.localize("You must set five parameters."), new Object[0]);
            }
            if (this.minArgs == 7 && count != 7) {
                throw ErrorFactory2.create("Function", ErrorFactory2.localize("You must set seven parameters."), new Object[0]);
            }
            if (this.minArgs == 8 && count != 8) {
                throw ErrorFactory2.create("Function", ErrorFactory2.localize("Eight parameters are required."), new Object[0]);
            }
            return;
        }
        // A bound of -1 turns off the check on that side, so (-1, -1) accepts any count.
        if (this.minArgs > -1 && count < this.minArgs) {
            throw ErrorFactory2.create("Function", ErrorFactory2.format("You must set {0} to {1} parameters.", Integer.valueOf(this.minArgs), Integer.valueOf(this.maxArgs)), new Object[0]);
        }
        if (this.maxArgs > -1 && count > this.maxArgs) {
            throw ErrorFactory2.create("Function", ErrorFactory2.format("You must set {0} to {1} parameters.", Integer.valueOf(this.minArgs), Integer.valueOf(this.maxArgs)), new Object[0]);
        }
    }

    protected void checkArgs(Object[] args) throws Exception { checkArguments(args); }

    protected void validateArgs(Object[] args) throws Exception { checkArguments(args); }

    protected void validateArguments(Object[] args) throws Exception { checkArguments(args); }

    protected void validateParams(Object[] args) throws Exception { checkArguments(args); }

    protected void checkParams(Object[] args) throws Exception { checkArguments(args); }
}
