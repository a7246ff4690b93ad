/*
 * Forwards message, field, row and value reports from the overridden LdapSettings hooks to an
 * optional LdapSyncContext; with no listener set, each of these reports is dropped.
 */
package LanneTro;

class ListenerAdapter extends LdapSettings {
    
     /**
      * Null until setListener is called, and every forwarding method checks it first.
      */
     private LdapSyncContext listener = null;
    
    public ListenerAdapter(Object input, Object format) {
        super(input, format);
    }
    
    public void setListener(LdapSyncContext listener) {
        this.listener = listener;
    }
    
    @Override
    public void reportMessage(int severity, String code, int errorCode, 
            String message) {
        // Only positive error codes reach the listener, as a failure, and severity and code are
        // not passed on.
        if ((errorCode > 0) && (listener != null)) {
            listener.fail(errorCode, message);
        }
        
    }
    
    @Override
    public void reportField(String operation, String name, String value) {
        if (listener != null) {
            // Field reports become entry-changed notifications, row reports entry-added and value
            // reports entry-modified.
            listener.notifyEntryChanged(operation, name, value);
        }
        
    }
    
    @Override
    public void reportRow(String operation, String mode, String row, 
            String severity, String message) {
        if (listener != null) {
            listener.notifyEntryAdded(operation, mode, row, severity, message);
        }
        
    }
    
    @Override
    public void reportValue(String attrName, String attrType, String attrTag, 
            int count, String value) {
        if (listener != null) {
            listener.notifyEntryModified(attrName, attrType, attrTag, count, value);
        }
        
    }
    
    @Override
    public void approve(byte[] chunk, String operationName, String user, 
            String object, boolean[] decision) {
        // decision stays as the connection's own certificate check set it.
    }
}
