/*
 * Holds a proxy's host, port, credentials and authentication scheme. Static helpers read the
 * Windows Internet Settings registry key and match hosts against a bypass list. The authorization
 * value follows the other fields: setUser and setPassword rebuild it, a scheme change clears it,
 * and setAuthorization stores it directly while switching to scheme 2. Unless asked to throw, the
 * registry helpers report failures as false or an empty string.
 */
package LanneTro;

public class ProxyConfig extends CertificateBase {
   /**
    * Scheme codes; schemeName maps 0 to 6 onto the name constants below, and the scheme field
    * starts at 0.
    */
   public static final int AUTH_TYPE_BASIC = 0;
   public static final int AUTH_TYPE_DIGEST = 1;
   public static final int AUTH_TYPE_PROPRIETARY = 2;
   public static final int AUTH_TYPE_NONE = 3;
   public static final int AUTH_TYPE_NTLM = 4;
   public static final int AUTH_TYPE_NEGOTIATE = 5;
   public static final int AUTH_TYPE_AUTOMATIC = 6;
   public static final String BASIC_NAME = "Basic";
   public static final String DIGEST_NAME = "Digest";
   public static final String PROPRIETARY_NAME = "Proprietary";
   public static final String NONE_NAME = "None";
   public static final String NTLM_NAME = "NTLM";
   public static final String NEGOTIATE_NAME = "Negotiate";
   public static final String AUTOMATIC_NAME = "Automatic";
   public String authorization = "";
   private String password = "";
   private int port = 80;
   private String host = "";
   private int proxyType = 0;
   private String user = "";
   private int scheme = 0;
   private boolean autoDetect = false;
   private boolean enabled = true;

   public ProxyConfig() {
   }

   public ProxyConfig(String host, int port) {
      this(host, port, "", "", 0, false);
   }

   public ProxyConfig(String host, int port, String user, String password) {
      this(host, port, user, password, 0, false);
   }

   /**
    * The setters run in this order, so updateAuthorization sees an empty user when setPassword
    * runs and builds the value only when setUser runs. The scheme stays 0, so non-empty
    * credentials produce a Basic value. proxyType is stored apart from the scheme, and a true
    * autoDetect can throw on Android.
    */
   public ProxyConfig(String host, int port, String user, String password, int proxyType, boolean autoDetect) {
      this.setHost(host);
      this.setPassword(password);
      this.setPort(port);
      this.setProxyType(proxyType);
      this.setUser(user);
      this.setAutoDetect(autoDetect);
   }

   public String getSchemeName() {
      return schemeName(this.scheme);
   }

   public int getScheme() {
      return this.scheme;
   }

   public String getAuthorization() {
      return this.authorization;
   }

   public String getPassword() {
      return this.password;
   }

   public int getPort() {
      return this.port;
   }

   public String getHost() {
      return this.host;
   }

   public int getProxyType() {
      return this.proxyType;
   }

   /**
    * A stored type of 0 is reported as 3 when webappEnabled is true; otherwise the stored type is
    * returned unchanged.
    */
   public int resolveProxyType(boolean webappEnabled) {
      return this.proxyType == 0 && webappEnabled ? 3 : this.proxyType;
   }

   public String getUser() {
      return this.user;
   }

   public boolean getAutoDetect() {
      return this.autoDetect;
   }

   /**
    * Only an actual change clears the authorization, and switching to 3 (None) also wipes user and
    * password. The value is not rebuilt here, so after a switch back to 0 it stays empty until
    * setUser or setPassword is called again.
    */
   public void setScheme(int value) {
      if (this.scheme != value) {
         this.authorization = "";
         if (value == 3) {
            this.password = "";
            this.user = "";
         }
      }

      this.scheme = value;
   }

   /**
    * Writes the scheme field directly instead of going through setScheme, so user and password are
    * kept; null becomes empty.
    */
   public void setAuthorization(String authorizationValue) {
      this.authorization = authorizationValue == null ? "" : authorizationValue;
      this.scheme = 2;
   }

   public void setPassword(String value) {
      this.password = StringUtil4.nullToEmpty(value);
      this.updateAuthorization();
   }

   public void setPort(int value) {
      this.port = value;
   }

   public void setHost(String value) {
      this.host = value != null ? value : "";
   }

   public void setProxyType(int value) {
      this.proxyType = value;
   }

   public void setUser(String value) {
      this.user = StringUtil4.nullToEmpty(value);
      this.updateAuthorization();
   }

   public void setEnabled(boolean value) {
      this.enabled = value;
   }

   public boolean getEnabled() {
      return this.enabled;
   }

   public void setAutoDetect(boolean newValue) {
      // Enabling is refused with code 702 whenever an Android release string is set; disabling is
      // always accepted.
      if (newValue && !StringUtil4.isNullOrEmpty(ExpectRecorder.androidRelease)) {
         throw new ServiceException(702, "Automatic proxy detection functionality is not available in android.");
      } else {
         this.autoDetect = newValue;
      }
   }

   public static String schemeName(int scheme) {
      switch(scheme) {
      case 0:
         return "Basic";
      case 1:
         return "Digest";
      case 2:
         return "Proprietary";
      case 3:
         return "None";
      case 4:
         return "NTLM";
      case 5:
         return "Negotiate";
      case 6:
         return "Automatic";
      default:
         return "";
      }
   }

   /**
    * Only the exact string "1" counts as enabled. Any failure becomes false, or, when
    * throwException is true, a ServiceException with code 0 carrying the cause's message.
    */
   public static boolean isProxyEnabledInRegistry(boolean throwException) throws ServiceException {
      try {
         String key = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
         return WindowsRegistry.readValue(key, "ProxyEnable").equals("1");
      } catch (Exception e) {
         if (throwException) {
            throw new ServiceException(0, ServiceException.messageOf(e));
         } else {
            return false;
         }
      }
   }

   /**
    * Returns the raw ProxyServer string, or an empty string on failure unless throwException is
    * set.
    */
   public static String readProxyServerFromRegistry(boolean throwException) throws ServiceException {
      try {
         String key = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
         return WindowsRegistry.readValue(key, "ProxyServer");
      } catch (Exception e) {
         if (throwException) {
            throw new ServiceException(0, ServiceException.messageOf(e));
         } else {
            return "";
         }
      }
   }

   public static boolean isBypassedByRegistry(String host, int port, String scheme) {
      try {
         String key1 = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
         String overrides = WindowsRegistry.readValue(key1, "ProxyOverride");
         return matchesProxyOverride(overrides, host, port, scheme);
      } catch (Exception e) {
         return false;
      }
   }

   // Checks a ';'-separated bypass list against scheme, port and host ('*' wildcards allowed in host entries)
   public static boolean matchesProxyOverride(String overrides, String host, int port, String scheme) {
      try {
         // A null or blank list never matches. Entries are trimmed and lowercased, and a list made
         // only of separators, such as ";", splits into no entries and returns false.
         if (overrides != null && overrides.trim().length() != 0) {
            String[] masks = overrides.split(";");

            for(int i = 0; i < masks.length; ++i) {
               masks[i] = masks[i].trim().toLowerCase();
            }

            if (masks.length == 0) {
               return false;
            } else {
               if (scheme != null && scheme.trim().length() > 0) {
                  String scheme1 = scheme.trim().toLowerCase();
                  if (!scheme1.endsWith("://")) {
                     scheme1 = scheme1 + "://";
                  }

                  for(int i = 0; i < masks.length; ++i) {
                     if (masks[i].equals(scheme1)) {
                        return true;
                     }
                  }
               }

               // A positive port matches an entry equal to its decimal text, such as "8080".
               if (port > 0) {
                  for(int i = 0; i < masks.length; ++i) {
                     if (masks[i].equals(port + "")) {
                        return true;
                     }
                  }
               }

               if (host != null && host.trim().length() > 0) {
                  String remoteHostToMatch = host.trim().toLowerCase();

                  for(int i = 0; i < masks.length; ++i) {
                     if (masks[i].toLowerCase().equals(remoteHostToMatch)) {
                        return true;
                     }

                     if (masks[i].contains("*")) {
                        boolean match = false;
                        String remoteHost = remoteHostToMatch;
                        String remoteHostLoc = masks[i];

                        // Wildcard matching walks the host and the mask together. For "*.local"
                        // against "pc.local", the leading stars are dropped, ".local" is found at
                        // index 2, and the recursive call matches ".local" exactly. For "web*"
                        // against "webhost", the literal prefix "web" is consumed, leaving "*",
                        // which counts as a match.
                        while(remoteHost.length() > 0 && remoteHostLoc.length() > 0) {
                           if (remoteHostLoc == "*") {
                              match = true;
                              break;
                           }

                           if (remoteHostLoc.charAt(0) == '*') {
                              while(remoteHostLoc.length() > 0 && remoteHostLoc.charAt(0) == '*') {
                                 remoteHostLoc = remoteHostLoc.substring(1);
                              }

                              if (remoteHostLoc.length() == 0) {
                                 match = true;
                              } else {
                                 int starIdx = remoteHostLoc.indexOf("*");
                                 String part = starIdx < 0 ? remoteHostLoc : remoteHostLoc.substring(0, starIdx);
                                 for(int idx = remoteHost.indexOf(part); idx >= 0 && !match; idx = remoteHost.indexOf(part, idx + 1)) {
                                    // The recursive call passes port 0 and a null scheme so that
                                    // only host rules apply, and it treats the rest of the mask as
                                    // a one-entry list; each later occurrence of part is tried
                                    // until one matches.
                                    match = matchesProxyOverride(remoteHostLoc, remoteHost.substring(idx), 0, null);
                                 }
                              }
                           } else {
                              int idx = remoteHostLoc.indexOf("*");
                              if (idx < 0) {
                                 match = remoteHostLoc.equals(remoteHost);
                              } else if (remoteHost.startsWith(remoteHostLoc.substring(0, idx))) {
                                 remoteHost = remoteHost.substring(idx);
                                 remoteHostLoc = remoteHostLoc.substring(idx);
                                 continue;
                              }
                           }

                           // Every branch except a consumed literal prefix ends the walk after one
                           // step, so match holds the result for this entry.
                           break;
                        }

                        if (match) {
                           return true;
                        }
                     }
                  }

                  return false;
               }

               return false;
            }
         } else {
            return false;
         }
      } catch (Exception e) {
         return false;
      }
   }

   private void updateAuthorization() {
      // User and password must both be non-empty; otherwise the value is cleared.
      if (this.user.length() == 0 || this.password.length() == 0) {
         this.authorization = "";
         return;
      }

      // Only scheme 0 builds a value, by prefixing "Basic " to the encoded "user:password" text;
      // other schemes leave the current value unchanged.
      switch(this.scheme) {
      case 0:
         this.authorization = "Basic " + StringUtil4.encode(1, this.user + ":" + this.password);
      default:
      }
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
