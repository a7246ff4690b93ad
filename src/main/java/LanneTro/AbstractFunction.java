/*
 * Holds the name, result category and allowed argument-count range for a callable function, and
 * answers the Database accessors from those fields while subclasses supply evaluate. Subclasses
 * call checkArgCount on their arguments before using them, so a wrong count becomes a "Function"
 * error rather than an index failure.
 */
package LanneTro;

/**
 * This is the base for named functions with a fixed return type and an argument-count range. A bound
 * of -1 means that side is not limited.
 */
public abstract class AbstractFunction
implements Database {
    /**
     * Static, so a single converter instance is shared by every subclass and every function
     * object.
     */
    protected static ValueConverter sharedRegistry = new ValueConverter();
    private final String name;
    /**
     * Returned by getCategory, so callers read the result category through that accessor.
     */
    private final int returnType;
    private final int minArgs;
    private final int maxArgs;

    public AbstractFunction(String name, int returnType, int minArgs, int maxArgs) {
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
    public int getCategory() {
        return this.returnType;
    }

    /**
     * Plain functions report false here and from isAggregate; a subclass overrides either method
     * to change the flag.
     */
    public boolean isVolatile() {
        return false;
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
    public abstract Object evaluate(Object[] args) throws Exception;

    @Override
    public boolean isAggregate() {
        return false;
    }

    /**
     * Returns normally when the argument count fits the configured bounds and throws otherwise.
     */
    protected void checkArgCount(Object[] args) throws Exception {
        // A null array counts as zero arguments, so a zero-argument function accepts null.
        int count = args == null ? 0 : args.length;
        // Equal bounds demand an exact count, reported with a count-specific message; for example
        // min=max=2 with three arguments throws "Two parameters are required.".
        if (this.minArgs == this.maxArgs) {
            if (this.minArgs == 0 && count != 0) {
                throw ErrorFactory3.createError("Function", ErrorFactory3.text("No parameters are accepted."), new Object[0]);
            }
            if (this.minArgs == 1 && count != 1) {
                throw ErrorFactory3.createError("Function", ErrorFactory3.text("You must set one parameter."), new Object[0]);
            }
            if (this.minArgs == 2 && count != 2) {
                throw ErrorFactory3.createError("Function", ErrorFactory3.text("Two parameters are required."), new Object[0]);
            }
            if (this.minArgs == 3 && count != 3) {
                throw ErrorFactory3.createError("Function", ErrorFactory3.text("You must set three parameters."), new Object[0]);
            }
            if (this.minArgs == 4 && count != 4) {
                throw ErrorFactory3.createError("Function", ErrorFactory3.text("You must set four parameters."), new Object[0]);
            }
            if (this.minArgs == 5 && count != 5) {
                throw ErrorFactory3.createError("Function", ErrorFactory3.text("You must set five parameters."), new Object[0]);
            }
            if (this.minArgs == 7 && count != 7) {
                throw ErrorFactory3.createError("Function", ErrorFactory3.text("You must set seven parameters."), new Object[0]);
            }
            if (this.minArgs == 8 && count != 8) {
                throw ErrorFactory3.createError("Function", ErrorFactory3.text("Eight parameters are required."), new Object[0]);
            }
            // A fixed-count function returns here and skips the range checks below.
            return;
        }
        // Each side is checked only when its bound is above -1; with min 1 and max 3, zero
        // arguments fails here and five fails on the next test, both with the "1 to 3" message.
        if (this.minArgs > -1 && count < this.minArgs) {
            throw ErrorFactory3.createError("Function", ErrorFactory3.format("You must set {0} to {1} parameters.", Integer.valueOf(this.minArgs), Integer.valueOf(this.maxArgs)), new Object[0]);
        }
        if (this.maxArgs > -1 && count > this.maxArgs) {
            throw ErrorFactory3.createError("Function", ErrorFactory3.format("You must set {0} to {1} parameters.", Integer.valueOf(this.minArgs), Integer.valueOf(this.maxArgs)), new Object[0]);
        }
    }
}
