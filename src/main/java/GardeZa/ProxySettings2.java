package GardeZa;

/**
 * ProxySettings class, representing a single proxy server, defined by host name and port. In addition can also specify
 * username and password for authentication.
 */
public class ProxySettings2 extends CertificateBase
{
	public String authHeader = ""; 
    
    private String username = "";
    private int port = 80;
    private String host = "";  

    private int authType = 0;
    private String password = "";
    private int proxyType = 0;
    private String bypassList = "";
    private boolean autoDetect = false;

    private boolean enabled = true;

    private String realm = "";
    private String domain = "";
    private String workstation = "";
    private boolean preemptive = false;
    private String kerberosSpn = "";
    private String kerberosModuleOptions = "";
    private String kerberosRealm = "";
    private String kerberosKdc = "";
    private boolean autoSetKerberosProps = false;

    /**
     * Default constructor for ProxySettings2.class
     */
    public ProxySettings2() {
    }
    
    /**
     * Constructor specifying the host name and port number for the proxy.
     * @param host proxy host.
     * @param port proxy port.
     */
    public ProxySettings2(String host, int port) {
        // Delegates with empty credentials, auth type 0 and automatic detection off.
        this(host, port, "", "", 0, false);
    }
    
    /**
     * Constructor specifying the host name and port number for the proxy and username and password for HTTP Basic authentication.
     * @param host proxy host.
     * @param port proxy port.
     * @param username username for authentication
     * @param password password for authentication 
     */
    public ProxySettings2(String host, int port, String username, String password) {
        this(host, port, username, password, 0, false);
    }

    /**
     * Constructor for ProxySettings2
     *
     * @param host host name of the proxy
     * @param port port number of the proxy
     * @param username username for authentication
     * @param password password for authentication
     * @param authType desired authentication protocol
     * @param autoenable whether automatic proxy detection is enabled
     */
    public ProxySettings2(String host, int port, String username, String password, int authType, boolean autoenable) {
        // The username is set before the password because each setter rebuilds the header, and it
        // stays empty until both are non-empty. With the default proxy type 0 the second call
        // produces the Basic header. setAutoDetect runs last and can throw after the other fields
        // are already set.
        setHost(host);
        setUsername(username);
        setPort(port);
        setAuthType(authType);
        setPassword(password);
        setAutoDetect(autoenable);
    }

    public String getTypeName()
    {
        return ProxySettings2.typeName(getProxyType());
    }

    /**
     * Maps a proxy type code to its name. An unknown code returns an empty string.
     */
    public static String typeName(int pagtype)
    {
        String pt = "";
        switch (pagtype)
        {
            case 0: pt = "Basic"; break;
            case 1: pt = "Digest"; break;
            case 4: pt = "NTLM"; break;
            case 5: pt = "Negotiate"; break;
            case 2: pt = "Proprietary"; break;
            case 6: pt = "Automatic"; break;
            case 3: pt = "None"; break;
        }
        return pt;

    }

    public int getProxyType() {
        return proxyType;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the port of the server
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the host name of the server
     * @return the host name
     */
    public String getHost() {
        return host;
    }

    public int getAuthType() {
        return authType;
    }
    
    /**
     * Only a stored value of 0 is replaced, and only when script auth is requested; it then
     * becomes 3. Any other value is returned unchanged.
     */
    public int getAuthTypeOrDefault(boolean useScriptAuth){
        int result = getAuthType();
        if(result==0 && useScriptAuth){
            result = 3;
        }
        
        return result;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAutoDetect() {
        return autoDetect;
    }

    /**
     * Sets the proxy type.
     * @param proxyType proxy type
     */
    public void setProxyType(int proxyType)
    {
        // Setting the same type keeps the header and credentials. A real change clears the cached
        // header because it was built for the old type. Switching to 3 ("None") also drops the
        // username and password.
        if (this.proxyType != proxyType)
        {
            authHeader = "";
            if (proxyType == 3)
            {
                username = "";
                password = "";   
            }
        }
        this.proxyType = proxyType;
    }

    /**
     * Writes the field directly rather than going through setProxyType, so credentials are kept. A
     * caller-supplied header marks the type as 2 ("Proprietary"), and null is stored as an empty
     * string.
     */
    public void setAuthHeader(String header) {
        authHeader = header == null ? "" : header;
        proxyType = 2;
    }

    public void setUsername(String username) {
    	// The normalized value is stored, then the header is rebuilt from it.
    	this.username = ByteUtils.normalize(username);
        updateAuthHeader();
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHost(String proxyServer) {
        this.host = proxyServer != null ? proxyServer : "";
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    /**
     * Sets the password to use in the basic authentication.
     * @param pwd the password
     */
    public void setPassword(String pwd)
    {     
    	password = ByteUtils.normalize(pwd);
    	updateAuthHeader();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBypassList(String bypass) {
        bypassList = bypass;
    }
    
    public String getBypassList() {
        return bypassList;
    }
    
    /**
     * Sets the proxy Basic authentication realm
     * @param realm proxy realm
     */
    public void setRealm( String realm )
    {
        this.realm = realm;
    }

    /**
     * Returns the proxy Basic authentication realm
     * @return the realm
     */
    public String getRealm()
    {
        return realm;
    }

    public void setDomain(String dom) {
        this.domain = dom;
    }

    public String getDomain() {
        return domain;
    }

    public void setWorkstation(String ws)
    {
        this.workstation = ws;
    }

    public String getWorkstation() {
        return workstation;
    }

    public void setPreemptive(boolean preemptive) {
        this.preemptive = preemptive;
    }
    
    public boolean isPreemptive() {
        return preemptive;
    }

    /**
     * The Kerberos settings used when a Negotiate token is built for the proxy.
     */
    public String getKerberosSpn() { return kerberosSpn; }

    public void setKerberosSpn(String value) { kerberosSpn = value; }

    public String getKerberosModuleOptions() { return kerberosModuleOptions; }

    public void setKerberosModuleOptions(String value) { kerberosModuleOptions = value; }

    public String getKerberosRealm() { return kerberosRealm; }

    public void setKerberosRealm(String value) { kerberosRealm = value; }

    public String getKerberosKdc() { return kerberosKdc; }

    public void setKerberosKdc(String value) { kerberosKdc = value; }

    public boolean isAutoSetKerberosProps() { return autoSetKerberosProps; }

    public void setAutoSetKerberosProps(boolean value) { autoSetKerberosProps = value; }
    
    /**
     * Retrieves the internet explorer proxy enabled setting from the windows registry.
     * @param isWindows whether registry retrieval errors are thrown
     * @throws ApiException on registry retrieval errors
     * @return true if proxy is enabled, false otherwise.
     */
    public static boolean readWindowsProxyEnabled(boolean isWindows) throws ApiException {
        // Off Windows this returns false without reading the registry, whatever isWindows is. The
        // flag only decides whether read errors are thrown or reported as false.
        if (!ComponentBase.isOs("windows")) return false; //only on windows please
    	
    	try { 
    		// Only the exact registry value "1" counts as enabled.
    		return (GuardedDigestHelper.computeIfEnabled("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable")).equals("1");
        } 
        catch (Exception exc) {
            if (isWindows) {
                throw new ApiException(0, ApiException.describe(exc));
            }
        }
        return false;        
    }
    
    /**
     * Retrieves the internet explorer configured proxy server settings from the windows registry.
     * @param isWindows whether registry retrieval errors are thrown
     * @throws ApiException on registry retrieval errors
     * @return String containing all ie configured proxy server settings.
     */
    public static String readWindowsProxyServer(boolean isWindows) throws ApiException {
    	// Off Windows this returns an empty string; with isWindows false, read errors also give an
    	// empty string.
    	if (!ComponentBase.isOs("windows")) return "";//only on windows please
        try {
            return (GuardedDigestHelper.computeIfEnabled("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer"));         
        } 
        catch (Exception exc) {
            if (isWindows) {
                throw new ApiException(0, ApiException.describe(exc));
            }
        }        
        return "";     
            
    }
    
    /**
     * Any failure while reading or matching is treated as not bypassed.
     */
    public static boolean isBypassedWindows(String host, int port, String scheme){
        if (!ComponentBase.isOs("windows")) return false;
        try {
			return ProxySettings2.matchesBypass( GuardedDigestHelper.computeIfEnabled("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyOverride"), host, port, scheme);
		} catch (Exception e) {		
		}
		return false;
    }
    
    public static boolean matchesBypass(String bypass, String host, int port, String scheme){
        boolean bypassed = false;
        try {       
            if( bypass == null || bypass.trim().length()==0){
                return bypassed;
            }
            
            String[] exceptions = bypass.split(";");
            for(int i=0;i<exceptions.length;i++){
                exceptions[i] = exceptions[i].trim().toLowerCase();
            }
            
            // Guards against input made only of separators: ";;".split(";") yields an empty array.
            if( exceptions.length == 0 ){
                return bypassed;
            }
            
            
            //scheme
            if(scheme != null && scheme.trim().length()>0){
                String sch = scheme.trim().toLowerCase();
                if(!sch.endsWith("://")){
                    sch+="://";
                }
                for(int i=0;i<exceptions.length;i++){
                    if( exceptions[i].equals(sch) ){
                        return true;
                    }
                }
            }
            
            //port level
            if(port > 0){
                for(int i=0;i<exceptions.length;i++){
                    // A port of 0 or less skips this check entirely.
                    if( exceptions[i].equals(port+"") ){
                        return true;
                    }
                }
            }
            
            //host         
            if( host == null || host.trim().length()==0){
                return false;
            }
            
            host = host.trim().toLowerCase();            
            for(int i=0;i<exceptions.length;i++){
                if(exceptions[i].toLowerCase().equals(host)){
                    return true;
                }
                
                //check for wildcards. only supports * wildcards. ? is not supported
                if( exceptions[i].contains("*")){
                    boolean matches = false;
                    
                    String cpyhst = host;
                    String por = exceptions[i];
                    while (cpyhst.length() > 0 && por.length()>0) {
                        
                        if ( por == "*"){
                            matches = true;
                            break;
                        }
                        
                        // Consecutive stars collapse into one, and a pattern ending in stars
                        // matches the rest of the host. Otherwise the matcher recurses from every
                        // occurrence of the literal run before the next star, not just the first.
                        // The recursive call treats the remaining pattern as a one-entry list with
                        // no scheme or port. For "*.local" against "srv.local", the stars are
                        // stripped and ".local" is found at index 3, so the recursion compares
                        // ".local" to ".local".
                        if( por.charAt(0)=='*' ){
                            //ignore all *'s until there are some characters left to check
                            while ( por.length()>0 && por.charAt(0)=='*'){
                                por = por.substring(1);
                            }
                            
                            if( por.length()==0 ){
                                //matches * got to end
                                matches = true;
                                break;
                            }
                            
                            //try cpyhst from each place where the part upto next star char is found
                            int nextwc = por.indexOf("*");
                            String mustcont = nextwc<0? por: por.substring(0,nextwc);
                            int where = cpyhst.indexOf(mustcont);
                            while( where>=0 && !matches ){
                                matches = matchesBypass(por, cpyhst.substring(where), 0, null);
                                where = cpyhst.indexOf(mustcont, where+1);
                            }
                            break;
                        } 
                        else {
                            //make sure cpyhst and por match upto the next wildcard
                            int nextwc = por.indexOf("*");
                            if( nextwc<0 ){
                                //no more wildcards. do entire match
                                matches = por.equals(cpyhst);
                                break;
                            }
                            
                            //break against part upto the next *
                            String hstcmp = cpyhst.substring(0,Math.min(nextwc, cpyhst.length()));
                            String pcmp = por.substring(0,nextwc);
                            if(hstcmp.equals(pcmp)){        
                                cpyhst = cpyhst.substring(nextwc);
                                por = por.substring(nextwc);
                            }
                            else{
                                //does not match
                                break;
                            }
                                    
                        } 
                    }
                    
                    if( matches){
                        return true;
                    }
                    
                } 
            }
            
            
        } catch (Exception ex) {           
            // Any exception during matching reports the host as not bypassed.
            return false; //any logic error, can safely return false. 
        }
        
        return bypassed;
    }

    private void updateAuthHeader()
    {
        // The header is built only when both username and password are non-empty; otherwise it is
        // cleared.
        if (password.length() == 0 ||            
            username.length() == 0) {
            authHeader = "";
            return;
        }

        // Only type 0 builds a header. For other types an existing header is left untouched while
        // credentials are non-empty.
        switch (proxyType)
        {
            case 0:
                String sep = ":";

                // The header is "Basic " followed by "username:password" encoded with
                // ByteUtils.encode mode 1.
                authHeader = "Basic " + ByteUtils.encode(1, username + sep + password);
                break;
         
        }

    }
        
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    /**
     * Enables or disables automatic proxy detection.
     * @param autoenable
     */  
    public void setAutoDetect(boolean autoenable) {
    	// A non-empty androidRelease marks Android, where enabling throws error 702. Disabling is
    	// always allowed.
    	if (autoenable && !ByteUtils.isEmpty(ComponentBase.androidRelease))
    	{
    		throw new ApiException(702, "Automatic proxy detection functionality is not available in android.");
    	}
    	this.autoDetect = autoenable;
    }
}
