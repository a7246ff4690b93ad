/*
 * Holds a ColumnInfo2 alongside public text, label, options, flag, enabled and value fields;
 * getSession, getColumnInfo and getDefinition each return that same ColumnInfo2, which setSession
 * replaces.
 */
package LanneTro;

/**
* A simple holder object to represent a session label.
**/
public class SessionConfig {

    private ColumnInfo2 session;
    /**
     * Starts as an empty string, not null, and enabled starts as true.
     */
    public String text = "";
    public String label;
    public ProtocolHandler options;
    public boolean flag;
    public boolean enabled = true;
    public ColumnValue value;
    
    public ColumnInfo2 getSession() {
	return session;
    }

    public ColumnInfo2 getColumnInfo() { return getSession(); }

    public ColumnInfo2 getDefinition() { return getSession(); }


    public SessionConfig(ColumnInfo2 session) {
	this.session = session;
    }

    public void setSession(ColumnInfo2 s) {
	session = s;
    }


    
}
