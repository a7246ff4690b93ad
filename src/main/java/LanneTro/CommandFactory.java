/*
 * Single, lazily created factory that picks an AbstractStatement from the first token of a parsed
 * statement. A leading @ and the keywords SHOW, DESCRIBE, DESC, EXPLAIN, SET, USE and HELP each
 * map to their own command, and a comment token starting with ! is passed through unchanged.
 * Anything else becomes a DefaultCommand.
 */
package LanneTro;

/**
 * implementation of factory pattern
 * 
 */

public class CommandFactory extends CommandFactoryBase {
	private static CommandFactory instance = null;

	public static CommandFactoryBase getInstance() {
		if (instance == null) {
			instance = new CommandFactory();
		}
		return instance;
	}

	@Override
	public AbstractStatement createCommand(KeyedHasher sqlParser) throws Exception {
		AbstractStatement cmdObj = null;
		SqlToken token = sqlParser.getFirstResult();

		if (token.text.startsWith("@")) {
			cmdObj = new AtCommand(sqlParser, this);

		} else if (token.equals("SHOW") ) {
			cmdObj = new ShowCommand(sqlParser, this);
		} else if (token.equals("DESCRIBE") || token.equals("DESC") || token.equals("EXPLAIN") ) {
			cmdObj =  new DescribeCommand(sqlParser,this);
		} else if (token.equals("SET") ) {
			cmdObj = new SetCommand(sqlParser, this);
		} else if (token.equals("USE") ) {
			cmdObj = new UseCommand(sqlParser, this);	
		} else if (token.equals("HELP") ) {
			cmdObj = new SkipFilter(sqlParser, this);				
		 }  else if (isComment(token)) {
			 cmdObj = new PassThroughCommand(token.text);
		 } else {
			 
			// If the DefaultCommand constructor throws, the exception is dropped and null is
			// returned, so callers must handle a null result.
			try {
				cmdObj = new DefaultCommand(sqlParser, this);
			}catch (Exception ex) {
				cmdObj =null;
			}
		}

	

		return cmdObj;
	}

	private boolean isComment(SqlToken token) {
		// Both conditions must hold: a Comment token without a leading ! falls through to
		// DefaultCommand.
		return token.type ==  TokenType.Comment && token.text.startsWith("!");
	}
}
