/*
 * Names a service endpoint by name, namespace and path. fullName is namespace:name, or just name
 * when the namespace is empty, and matches compares input against fullName, name or the joined
 * path, ignoring case.
 */
package LanneTro;

class ServiceEndpoint {
    public String name;
    public String namespace;
    public String path;
    public String fullName;

    public ServiceEndpoint() {
        this.name = "";
        this.namespace = "";
        this.path = "";
        this.fullName = "";
    }

    public ServiceEndpoint(String fullName) {
        this.name = fullName;
        this.namespace = "";
        this.path = "";
        this.fullName = fullName;
    }

    public ServiceEndpoint(String namespace, String name, String path) {
        this.name = name;
        this.path = path;
        this.setNamespace(namespace);
    }

    /**
     * This constructor keeps fullName as given instead of deriving it from namespace and name.
     */
    public ServiceEndpoint(String namespace, String name, String path, String fullName) {
        this.name = name;
        this.namespace = namespace;
        this.path = path;
        this.fullName = fullName;
    }

    public ServiceEndpoint(ServiceEndpoint other) {
        this.name = other.name;
        this.namespace = other.namespace;
        this.path = other.path;
        this.fullName = other.fullName;
    }

    public String getFullPath() {
        String seperator = "";
        String endpoint = name;

        // Example: path api/v1 and name orders give api/v1/orders; path api/ gives api/orders; an
        // empty path gives orders.
        if (path.length() > 0 && !path.endsWith("/"))
            seperator = "/";

        endpoint = path + seperator + endpoint;

        return endpoint;
    }

    /**
     * namespace must not be null, since its length is read; setName calls this again so fullName
     * follows the new name.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
        if (this.namespace.length() > 0) {
            this.fullName = this.namespace + ":" + this.name;
        } else {
            this.fullName = this.name;
        }
    }

    public void setName(String name) {
        this.name = name;
        this.setNamespace(this.namespace);
    }

    public boolean matches(String input) {
        return fullName.equalsIgnoreCase(input) || name.equalsIgnoreCase(input) || input.equalsIgnoreCase(getFullPath());
    }
}
