/*
 * Parses account and privilege SQL statements from a StatefulParser into a statement type string
 * and an array of string arguments, which callers read through getStatementType, getArgumentCount
 * and getArgument. The constructor accepts only the LOCK, COMMIT, ROLLBACK and UNLOCK keywords.
 * The private parse helpers each set statementType to SET PASSWORD, RENAME USER, CREATE USER or
 * GRANT, and fill arguments from successive parser tokens. Two of them use parseUserHost to split
 * a user from its host. Clones are built through the private no-argument constructor followed by
 * copyFrom.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

class AccountStatement extends AbstractFieldNode 
{

    /**
     * Label of the parsed statement; stays null when only the public constructor ran, since that
     * constructor sets neither field.
     */
    private String    statementType = null;
    /**
     * Parsed values, laid out per statement type by the parse helpers; null until one of them
     * runs, which getArgumentCount reports as 0.
     */
    private String [] arguments     = null;

    // *******************************************************************************************************
    public AccountStatement( StatefulParser st, SqlTranslator source ) throws Exception
    // *******************************************************************************************************
    {

        super( source );
        // Takes the previous token from the parser; any token other than the four keywords below
        // ends construction with a formatted error that names it.
        Token t = st.fetchPrevious();

        if ( t.equals("LOCK") || t.equals("COMMIT") || t.equals("ROLLBACK") || t.equals("UNLOCK") )
        {
            return;
        }
        throw MessageBundle2.formatError ( "Macro", "Unrecognized keyword: '{0}'.", new Object[]{ t.text } );

    }

    /**
     * Used only by clone, which fills every field through copyFrom right after.
     */
    private AccountStatement()
    {
        super(null);
    }

    @Override
    public Object clone()
    {
        AccountStatement as = new AccountStatement();
        as.copyFrom( this );
        return as;
    }

    @Override
    protected void copyFrom( AbstractFieldNode src )
    {
        super.copyFrom( src );
        // The cast throws ClassCastException if src is some other node type.
        AccountStatement from = (AccountStatement) src;
        statementType = from.statementType;
        // Only the array reference is assigned, so the clone and the source share the same
        // elements.
        arguments = from.arguments;
    }

    // *******************************************************************************************************
    private void parseSetPassword( StatefulParser st ) throws Exception
    // *******************************************************************************************************
    {
        statementType = "SET PASSWORD";
        // setFormat is called with the expected keyword before fetching; the second fetched token
        // decides how the two argument slots are filled.
        st.setFormat("FOR");
        st.fetchPrevious();
        Token t   = st.fetchPrevious();
        arguments = new String[2];

        if ( t.equals("PASSWORD") )
        {
            arguments[0] = "PASSWORD";
            st.setFormat("(");
            arguments[1] = st.fetchPrevious().text;
            st.setFormat(")");

        }
        if ( t.equals("OLD_PASSWORD") )
        {
            arguments[0] = "OLD_PASSWORD";
            st.setFormat("(");
            arguments[1] = st.fetchPrevious().text;
            st.setFormat(")");

        }
        else
        {
            // Whenever the token is not OLD_PASSWORD, slot 0 is set to an empty string and slot 1
            // takes the token's own text.
            arguments[0] = "";
            arguments[1] = t.text;
        }


    }

    // *******************************************************************************************************
    private void parseRenameUser( StatefulParser st ) throws Exception
    // *******************************************************************************************************
    {
        statementType = "RENAME USER";
        List<String> args = new ArrayList<String>();
        // Each loop pass reads one old-then-new pair and appends both as user@host strings, so the
        // list grows by two per pass, e.g. bob@% then robert@localhost.
        while ( !st.isReady() )
        {
            String [] user = parseUserHost( st );
            args.add( user[0]+"@"+user[1] );
            st.setFormat("TO");
            st.fetchPrevious();
            user = parseUserHost( st );
            args.add( user[0]+"@"+user[1] );
        }
        arguments = args.toArray(arguments);
    }

    // *******************************************************************************************************
    private void parseCreateUser( StatefulParser st ) throws Exception
    // *******************************************************************************************************
    {

        Token  t;
        arguments = new String[ 4 ]; // name, host, pass, passtype

        statementType = "CREATE USER";
        st.fetchPrevious(); // Skip USER
        String [] user = parseUserHost( st );
        arguments[ 0 ] = user[ 0 ];
        arguments[ 1 ] = user[ 1 ];

        t = st.fetchPrevious();
        // IDENTIFIED is optional, and without it slots 2 and 3 stay null. When present it must be
        // followed by BY, otherwise the error quotes the server name and the full statement text.
        if ( t.equals("IDENTIFIED") )
        {
            t = st.fetchPrevious();
            if ( !t.equals("BY") )
                throw MessageBundle2.formatError ( "parseCreateUser",
                        "There is an error in the SQL syntax; check the manual that corresponds to your '{0}' for the right syntax for SQL '{1}'",
                        new Object[]{ ServerProduct.NAME, st.getText() } );

            t = st.fetchPrevious();
            // A PASSWORD keyword after BY routes the next token into slot 3, otherwise the token
            // itself goes to slot 2; in both cases an empty token text is stored as null.
            if ( t.equals("PASSWORD") )
            {
                t = st.fetchPrevious();
                arguments[3] = ( t.text.length() > 0 )? t.text : null;
            }
            else
            {
                arguments[ 2 ] = ( t.text.length() > 0 )? t.text : null;
            }

        }

    }


    // *******************************************************************************************************
    private void parseGrant( StatefulParser st, boolean grant ) throws Exception
    // *******************************************************************************************************
    {
        String database = null, table = null, objecta = null, privs = null;
        //grant privileges ON (table, database) TO WITH GRANT OPTION
        statementType = "GRANT";

        // Retrieve privileges
        StringBuilder sb = new StringBuilder();
        // Token texts before ON are joined with no separator, so SELECT , INSERT becomes
        // SELECT,INSERT, later upper-cased into slot 0.
        while( !st.isReady() )
        {
            Token t = st.fetchPrevious();
            if ( t.equals("ON") ) break;
            sb.append( t.text );
        }
        privs = sb.toString();

        // Retrieve table and database
        String matchType = ( grant )? "TO": "FALSE";
        // The token after ON is read as a name. When the token following it equals matchType, the
        // name moves to slot 2 and slot 1 becomes the literal TABLE; otherwise slot 1 keeps the
        // name and slot 2 takes the second token.
        table  = st.fetchPrevious().text;
        Token t = st.fetchPrevious();
        if ( t.equals(matchType) )
        {
            objecta = table;
            table = "TABLE";
        }
        else objecta = t.text;

        // Retrieve option
        sb = new StringBuilder();
        // Remaining texts up to REQUIRE are joined without separators into slot 3; REQUIRE itself
        // is consumed and not kept.
        while( !st.isReady() )
        {
            Token t2 = st.fetchPrevious();
            if ( t2.equals("REQUIRE") ) break;
            sb.append( t2.text );
        }

        String option = sb.toString();

        arguments = new String[4];
        arguments[0] = (privs==null)? "": privs.toUpperCase();
        arguments[1] = table;
        arguments[2] = objecta;
        arguments[3] = option;

        // Drains any tokens left after REQUIRE so the parser ends ready.
        while( !st.isReady() ) { st.fetchPrevious(); }

    }


    /**
     * Returns {user, host}. If the token after the current one is @, the host comes from the
     * second fetchPrevious. Otherwise the current text is split on @: bob@localhost gives bob and
     * localhost, bob alone gives bob and %, and a text with two or more @ signs stays whole as
     * user with host null.
     */
    private String [] parseUserHost( StatefulParser st ) throws Exception
    {
        String [] userhost = new String[2];
        userhost[0] = st.getCurrent().text;
        Token t = st.fetchNext();
        if ( t.equals("@") )
        {
            st.fetchPrevious();
            t = st.fetchPrevious();
            userhost[1] = t.text;
        }
        else
        {
            String val = userhost[0];
            if ( val != null )
            {
                String [] values = val.split("@");
                if ( values.length == 2 ) { userhost[0] = values[0]; userhost[1] = values[1]; }
                else if  ( values.length == 1 ) { userhost[0] = values[0]; userhost[1]="%"; }
            }

        }

        return userhost;

    }

    public String getStatementType() { return statementType; }

    /**
     * 0 when no parse helper has filled arguments.
     */
    public int getArgumentCount() { return ( arguments == null )? 0: arguments.length; }

    /**
     * No bounds or null check: n must be below getArgumentCount.
     */
    public String getArgument( int n ) { return arguments[n]; }

    // *******************************************************************************************************
    @Override
    public void visit( ExpressionVisitor ev ) throws Exception {}
    // *******************************************************************************************************

}
