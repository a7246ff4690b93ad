package GardeZa;

/**
 * One permission of a drive resource: its id, role, grantee type, email address or domain, whether
 * the file can be discovered, and the action still to send for it (0 none, 1 create, 2 update,
 * 3 delete).
 */
public class DrivePermission {
    private String id = "";
    private int role;
    private int type;
    private String emailAddress = "";
    private String domain = "";
    private boolean allowFileDiscovery;
    private int pendingAction;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isAllowFileDiscovery() {
        return allowFileDiscovery;
    }

    public void setAllowFileDiscovery(boolean allowFileDiscovery) {
        this.allowFileDiscovery = allowFileDiscovery;
    }

    public int getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(int pendingAction) {
        this.pendingAction = pendingAction;
    }
}
