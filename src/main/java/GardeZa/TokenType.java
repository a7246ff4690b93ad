package GardeZa;

/**
 * The kinds of token the SQL tokenizer reads.
 */
public enum TokenType {
    /** No token: the kind of Token.END, after the end of the text. */
    Null,
    /** A word: a keyword or a plain name. */
    Word,
    /** A name in brackets, double quotes or back quotes. */
    QuotedName,
    /** A string literal in single quotes. */
    Literal,
    Number,
    /** A parameter or variable: "@name", "@@name", ":name" or "?". */
    Parameter,
    /** An operator or punctuation, such as "(", "," or "<=". */
    Symbol,
    /** The statement separator ";". */
    Separator,
    /** A "--" line comment or a block comment. */
    Comment
}
