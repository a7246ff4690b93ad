/*
 * Gives a token-cursor API over one SqlEngine, partly through alternative names. atEnd reports
 * isReady, peek calls fetchNext, both next and nextToken call fetchPrevious, currentToken returns
 * getCurrent, consume calls expect, and position returns getIndex, so callers that mix names share
 * the engine's single position.
 */
package GardeZa;

/**
 * Thin wrapper that forwards every call to one SqlEngine built from the given expression. It adds
 * no state or checks of its own, so behaviour, exceptions and cursor position are entirely the
 * engine's. The static toText overloads without a IdentifierQuoting use IdentifierQuoting.DEFAULT.
 */
public final class StatefulParser extends SqlTokenizer {
    /**
     * Created in the constructor and never replaced, so every call on this instance moves the same
     * engine state.
     */
    private final SqlEngine engine;

    public StatefulParser(String expression) {
        this.engine = new SqlEngine(expression);
    }

    public boolean isReady() {
        return this.engine.isReady();
    }

    public Token fetchNext() throws Exception {
        return this.engine.fetchNext();
    }

    public Token fetchPrevious() throws Exception {
        return this.engine.fetchPrevious();
    }

    public Token fetchLast() throws Exception {
        return this.engine.fetchLast();
    }

    public Exception createError(String message) throws Exception {
        return this.engine.createError(message);
    }

    public void setFormat(String formatString) throws Exception {
        this.engine.setFormat(formatString);
    }

    public void setLocale(String localeString) throws Exception {
        this.engine.setLocale(localeString);
    }

    public int getIndex() throws Exception {
        return this.engine.getIndex();
    }

    public void setMode(int index) {
        this.engine.setMode(index);
    }

    public Token getCurrent() {
        return this.engine.getCurrent();
    }

    public String getText() {
        return this.engine.getText();
    }

    public String getLabel() {
        return this.engine.getLabel();
    }

    /**
     * Resets the one shared engine, which affects every alias since they all use it.
     */
    public void reset() throws Exception {
        this.engine.reset();
    }

    public boolean atEnd() { return isReady(); }

    public Token peek() throws Exception { return fetchNext(); }

    public Token next() throws Exception { return fetchPrevious(); }

    public Token nextToken() throws Exception { return fetchPrevious(); }

    public Token currentToken() { return getCurrent(); }

    public void expect(String keyword) throws Exception { this.engine.expect(keyword); }

    /**
     * Same effect as expect, so any error for a mismatched keyword comes from the engine.
     */
    public void consume(String keyword) throws Exception { expect(keyword); }

    public int position() throws Exception { return getIndex(); }

    /**
     * seek and setMode both take an int but go to different engine methods; seek does not pass
     * through setMode.
     */
    public void seek(int index) { this.engine.seek(index); }

    public static String toText(TokenSequence list) {
        return toText(list, IdentifierQuoting.DEFAULT);
    }

    public static String toText(TokenSequence list, IdentifierQuoting dpl) {
        // Static, so the text is built by SqlEngine from the given tokens alone, independent of
        // any instance's cursor.
        return SqlEngine.toText(list, dpl);
    }

    public static String toText(Token tk) {
        return toText(tk, IdentifierQuoting.DEFAULT);
    }

    public static String toText(Token tk, IdentifierQuoting dpl) {
        return SqlEngine.toText(tk, dpl);
    }
}
