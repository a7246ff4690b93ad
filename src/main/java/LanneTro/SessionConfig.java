package LanneTro;

/**
* A simple holder object to represent a session label.
**/
public class SessionConfig {

    /**
     * Starts unset unless given to the constructor, and setSession may replace it with any value,
     * including null.
     */
    private Column2 session;
    public String text = "";
    public String label;
    public ProtocolHandler options;
    public boolean flag;
    public boolean enabled = true;
    public DataValue2 value;
    
    public Column2 getSession() {
	return session;
    }


    public SessionConfig(Column2 session) {
	this.session = session;
    }

    public void setSession(Column2 s) {
	session = s;
    }


    
}
