/*
 * Read-only view of a named component: its config, state, context, description, enabled flag and
 * supported features. getResponse and isInRole default to getState and supports.
 */
package LanneTro;

public interface ComponentDescriptor {
    public String getName();
    public RequestInfo getConfig();
    public ResponseOutput getState();
    public default ResponseOutput getResponse() { return getState(); }
    public PropertyStore2 getContext();
    public String getDescription();
    public boolean isEnabled();
    public boolean supports(String feature);
    public default boolean isInRole(String role) { return supports(role); }
    public String resolve(String name);
}
