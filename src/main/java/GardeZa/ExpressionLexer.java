/*
 * Splits an expression string into value, operator and quoted-identifier tokens, one per nextToken
 * call, keeping the read position between calls. nextToken reads from position, builds the token
 * text and sets tokenKind. It leaves position on the first character of the next token, so
 * getTokenKind and getPosition describe the token just returned. Bit 1 of the flags turns on
 * quoted text: single or double quotes delimit a token, and a backslash takes the next character
 * literally. printTokens drives the loop until an empty token comes back.
 */
package GardeZa;

class ExpressionLexer 
{
	public static final int TOKEN_NONE = -1;
	public static final int TOKEN_OPERATOR = 1;
	public static final int TOKEN_VALUE = 2;
	public static final int TOKEN_IDENTIFIER = 3;
	/**
	 * These are the inner states for quoted text. KIND_OPERATOR means inside single quotes and
	 * KIND_VALUE inside double quotes. KIND_WORD and KIND_STRING are the same two states just
	 * after a backslash, waiting for the escaped character.
	 */
	private static final int KIND_NONE = 0;
	private static final int KIND_OPERATOR = 1;
	private static final int KIND_VALUE = 2;
	private static final int KIND_WORD = 3;
	private static final int KIND_STRING = 4;
	private String expression;
	private int position;
	private int tokenKind;
	private int flags = 0;
    public ExpressionLexer(String expression){
		this(expression, 0);
	}
	public ExpressionLexer(String ex, int fl){
		expression = ex;
		position = 0;
		tokenKind = TOKEN_NONE;
		flags = fl;
	}
	public String nextToken() throws CodedException  {
		// A null or empty expression is handed back unchanged, null included.
		if (StringUtil.isNullOrEmpty(expression)) {
			return expression;
        }
        tokenKind = TOKEN_NONE;
        StringBuffer res = new StringBuffer();
        int kind = KIND_NONE;
		while (position < expression.length())  {
			char c = expression.charAt(position);
			if((flags & 1) != 0) {
                // quoted text is returned as a single token
                if (kind != KIND_NONE)  {
                    // A backslash moves to the escaped state, so the next character is appended
                    // even if it is the closing quote. For 'it\'s': the quote opens KIND_OPERATOR,
                    // i and t are appended, the backslash gives KIND_WORD, the quote is appended
                    // and the state returns to KIND_OPERATOR, s is appended, and the final quote
                    // returns it's.
                    if (c == '\\' && kind != KIND_WORD && kind != KIND_STRING) {
                        kind = kind == KIND_OPERATOR ? KIND_WORD : KIND_STRING;
                        position++;
                        continue;
                    }
                    // The matching closing quote is consumed and ends the token. The token is an
                    // identifier unless an earlier character already set a kind.
                    if ((kind == KIND_OPERATOR && c == '\'') || (kind == KIND_VALUE && c == '"')) {
                        position++;
                        if (tokenKind == TOKEN_NONE) {
                            tokenKind = TOKEN_IDENTIFIER;
                        }
                        return res.toString();
                    }
                    if (kind == KIND_WORD) {
                        kind = KIND_OPERATOR;
                    }
                    if (kind == KIND_STRING) {
                        kind = KIND_VALUE;
                    }
                    res.append(c);
                    position++;
                    continue;
                }
                // An opening quote is consumed without being added to the text.
                if (c == '\'') {
                    kind = KIND_OPERATOR;
                }
                else if (c == '"') {
                    kind = KIND_VALUE;
                }
                if (kind != KIND_NONE) {
                    position++;
                    continue;
                }
            }
			// Whitespace falls through to the position step below without ending a token, so "12
			// 34" lexes as the single value "1234".
			if(!Character.isSpaceChar(c)){
                if (Character.isDigit(c) || c == '.' || c == '@') {
                    if (tokenKind == TOKEN_NONE) {
                        tokenKind = TOKEN_VALUE;
                    }
                    if (tokenKind == TOKEN_VALUE) {
                        // A leading dot gets a zero in front, so ".5" becomes "0.5".
                        if (c == '.' && res.length() == 0) {
                            res.append('0');
                        }
                        res.append(c);
                    }
                    else if (tokenKind == TOKEN_OPERATOR) {
                        return res.toString();
                    }
                }
                else if (Character.isLetter(c))  {
                    if (tokenKind == TOKEN_NONE) {
                        tokenKind = TOKEN_VALUE;
                    }
                    if (res.length() > 0) {
                        res.append(c);
                    }
                    else {
                        // true and false are matched only at the start of a token, without regard
                        // to case and as whole words. They come back as "1" and "0", with position
                        // already past the word.
                        if (matchWord("true")) {
                            return "1";
                        }
                        if (matchWord("false")) {
                            return "0";
                        }
                        res.append(c);
                    }
                }
                else  {
                    // Any other visible character is an operator. It is returned at once, joined
                    // with a second character when the pair is !=, ||, &&, **, ==, =~, =#, <= or
                    // >=.
                    if (tokenKind == TOKEN_NONE) {
                        tokenKind = TOKEN_OPERATOR;
                    }
                    if (tokenKind == TOKEN_OPERATOR) {
                        res.append(c);
                        switch (c) {
                            case '!':
                            {
                                matchOperatorTail(res, '=');
                                break;
                            }
                            case '|':
                            {
                                matchOperatorTail(res, '|');
                                break;
                            }
                            case '&':
                            {
                                matchOperatorTail(res, '&');
                                break;
                            }
                            case '*':
                            {
                                matchOperatorTail(res, '*');
                                break;
                            }
                            case '=':
                            {
                                if (!matchOperatorTail(res, '=')
                                    && !matchOperatorTail(res, '~')
                                    && !matchOperatorTail(res, '#')) {
                                    // A lone = is not an operator. The exception reports position
                                    // + 1 as a one-based column.
                                    throw new CodedException(position + 1, "Unknown operator.");
                                }
                                break;
                            }
                            case '<':
                            {
                                matchOperatorTail(res, '=');
                                break;
                            }
                            case '>':
                            {
                                matchOperatorTail(res, '=');
                                break;
                            }
                        }
						// matchOperatorTail has already stepped onto any consumed second
						// character, so this step moves past the whole operator.
						position++;
						return res.toString();
					}
					else if (tokenKind == TOKEN_VALUE) {
						// An operator character ends a value token and is left unread, so "a<=.5"
						// yields "a", "<=", "0.5".
						return res.toString();
                    }
				}
			}
			position++;
		}
		// At end of input the text gathered so far is returned. Once the input is used up this is
		// "", and an unterminated quote returns its text so far.
		return res.toString();
    }
	public void rewind()  {
		// Only the position is reset; tokenKind keeps its last kind until the next call.
		position = 0;
	}
	/**
     * Returns the current position in the expression being parsed 
     */
	public int getPosition()  {
		return position;
	}
	/**
     * Returns the last token kind
     */
	public int getTokenKind()  {
		return tokenKind;
	}
	private boolean matchWord(String word)   {
		int len = word.length();
		// Compares without regard to case and requires that no letter follows, so "trueX" is not
		// matched. On a match the word is consumed.
		if (expression.length() >= position + len
			&& expression.substring(position, position + len).toLowerCase().equals(word.toLowerCase())
			&& (expression.length() == position + len || !Character.isLetter(expression.charAt(position + len)))) {
			position += len;
			return true;
        }
        return false;
    }
	private boolean matchOperatorTail(StringBuffer res, char c){
		// Looks one character past position, because position still points at the first operator
		// character.
		if (position + 1 < expression.length() && expression.charAt(position + 1) == c) {
			res.append(c);
			position++;
			return true;
        }
        return false;
    }
    public static void printTokens(String e){
		ExpressionLexer lex = new ExpressionLexer(e);
        String tok;
        try {
			// Stops at the first empty token. A lexing error is printed rather than thrown.
			while (!StringUtil.isNullOrEmpty(tok = lex.nextToken())) {
				System.out.println(tok);
            }
        }
        catch (CodedException err){
			System.out.println(StringUtil.describe(err));
        }
    }
}
