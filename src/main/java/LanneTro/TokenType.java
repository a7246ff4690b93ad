package LanneTro;

/**
 * The kinds of token the SQL tokenizer (Request) reads.
 */
public enum TokenType {
    /** A word or a name; quoted names have SqlToken.quoted set. */
    Identifier,
    /** A string literal in single quotes; the text holds the value without the quotes. */
    Str,
    Number,
    /** A parameter or variable: "@name", ":name" or "?". */
    Parameter,
    /** The keyword NULL. */
    Null,
    /** The keywords TRUE and FALSE. */
    Bool,
    /** An operator or punctuation other than the kinds below, such as "," or "<=". */
    Operator,
    Open,
    Close,
    Dot,
    /** The statement separator ";". */
    Delimiter,
    /** "{" and "}" around a JDBC escape. */
    ESCInitiator,
    ESCTerminator,
    /** A "--" line comment or a block comment; the text holds the comment without its marks. */
    Comment
}
