/*
 * Forwards each call to a private Request built once from the constructor text, adding no logic
 * beyond alias names and default arguments. The static toHexString overloads supply
 * DbConnection.DEFAULT when no connection is given and hand off to Request.toHexString.
 */
package LanneTro;

/**
 * Forwarding wrapper that hides the SQL tokenizer (Request) built from the constructor text.
 */
public final class KeyedHasher
{
    public KeyedHasher(String text)
    {
        this.hasher = new Request(text);
    }

    /**
     * Final, so the Request is never replaced; later text reaches it only through update and
     * updateText.
     */
    private final Request hasher;

    public boolean isValid() {
        return this.hasher.isValid();
    }

    public SqlToken getFirstResult() throws Exception {
        return this.hasher.getFirstResult();
    }

    public SqlToken getSecondResult() throws Exception {
        return this.hasher.getSecondResult();
    }

    public SqlToken getThirdResult() throws Exception {
        return this.hasher.getThirdResult();
    }

    public Exception computeError(String text) throws Exception {
        return this.hasher.computeError(text);
    }

    public void update(String text) throws Exception {
        hasher.update(text);
    }

    public void updateText(String text) throws Exception {
        this.hasher.updateText(text);
    }

    public int getSize() throws Exception {
        return this.hasher.getSize();
    }

    public void setSize(int size) {
        this.hasher.setSize(size);
    }

    public SqlToken getOutput() {
        return this.hasher.getOutput();
    }

    public String getHexString() {
        return this.hasher.getHexString();
    }

    public String getBase64String() {
        return this.hasher.getBase64String();
    }

    public void finish() throws Exception {
        this.hasher.finish();
    }

    /**
     * Alias of getFirstResult.
     */
    public SqlToken peek() throws Exception { return getFirstResult(); }

    /**
     * next and nextIdentifier both call getSecondResult; nextIdentifier adds no check of its own.
     */
    public SqlToken next() throws Exception { return getSecondResult(); }

    public SqlToken nextIdentifier() throws Exception { return getSecondResult(); }

    /**
     * Alias of update.
     */
    public void expect(String text) throws Exception { update(text); }

    /**
     * Returns the Exception built by computeError instead of throwing it, so the caller decides
     * whether to throw.
     */
    public Exception syntaxError(String text) throws Exception { return computeError(text); }

    /**
     * Alias of getSize.
     */
    public int getPosition() throws Exception { return getSize(); }

    /**
     * Uses DbConnection.DEFAULT when no connection is supplied; the token overload below does the
     * same.
     */
    public static String toHexString(ColumnValue column) {
        return toHexString(column, DbConnection.DEFAULT);
    }

    public static String toHexString(ColumnValue column, DbConnection connection) {
        return Request.toHexString(column, connection);
    }

    public static String toHexString(SqlToken token) {
        return toHexString(token, DbConnection.DEFAULT);
    }

    public static String toHexString(SqlToken token, DbConnection connection) {
        return Request.toHexString(token, connection);
    }

}
