/*
 * A Provider whose create() returns, on every call, the same expression instance given at
 * construction.
 */
package LanneTro;

final class ExpressionWrapper extends Provider {
    private final AbstractValue expression;

    public ExpressionWrapper(AbstractValue expr) {
        this.expression = expr;
    }

    @Override
    public AbstractValue create() throws Exception {
        return this.expression;
    }

}
