/*
 * Pairs a statement with the parameter list it is checked under and carries the outcome that
 * callers set afterwards: an int status, which is 0 after construction, and an exception, which is
 * null until setError is called.
 */
package LanneTro;

/**
 * 
 * Holds the verification result of an element under a context.
 * 
 * 
 */

class VerificationResult {
    private SqlStatement element;

    private ParameterList context;

    private int status;

    private Exception error;

    public VerificationResult(SqlStatement element, ParameterList context) {
        this.element = element;
        this.context = context;
        status = 0;
    }

    public SqlStatement getElement() {
        return element;
    }

    public void setStatus(int value) {
        status = value;
    }

    public void setError(Exception value) {
        error = value;
    }

    public int getStatus() {
        return status;
    }

    public Exception getError() {
        return error;
    }

    public ParameterList getContext() {
        return context;
    }
}
