/*
 * Holds one set of connection settings as plain fields, each with a getter and a setter, and no
 * setter validates or converts its argument. Strings start empty, the port at 0, enabled at false
 * and the parameter list as an empty Vector. Unset values therefore read as empty rather than null
 * until a setter stores null. Only the key setter routes its argument through StringUtil4.copyOf.
 */
package LanneTro;

import java.util.Vector;

public class ConnectionProperties3
{

      private byte[] key = SecurityConfig.EMPTY_BYTES;
      private int port = 0;
      private String host = "";
      private String database = "";
      private String user = "";
      private String password = "";
      private String schema = "";
      /**
       * The timeout is kept as text; nothing here parses or range-checks it.
       */
      private String timeout = "";
      private String charset = "";
      private String role = "";
      private String locale = "";
      private String proxyHost = "";
      private String option = "";
      private String comment = "";
      private String title = "";
      private boolean enabled = false;
      /**
       * Raw Vector; its element type is not fixed here.
       */
      private Vector params = new Vector();

      /**
       * Package-private, so only code in LanneTro can create an instance.
       */
      ConnectionProperties3() {
            super();
      }

      /**
       * Returns the stored array itself, so writing into the result changes this object's key.
       */
      public byte[] getKey() {
            return key;
      }

      /**
       * Unlike every other setter, the argument goes through StringUtil4.copyOf instead of being
       * stored directly.
       */
      public void setKey(byte[] param)  {
            this.key = StringUtil4.copyOf(param);
      }

      public String getHost() {
            return host;
      }

      public void setHost(String param)  {
            this.host = param;
      }
      
      public String getDatabase()
      {
            return database;
      }
      
      public void setDatabase(String param)
      {
        database= param;
      }

      /**
       * Returns the live Vector, so elements the caller adds become part of these properties.
       */
      public Vector getParams() {
            return params;
      }

      /**
       * Stores the given Vector reference, null included; later changes to it show through
       * getParams.
       */
      public void setParams(Vector param)  {
            this.params = param;
      }

      public String getUser() {
            return user;
      }

      public void setUser(String param)  {
            this.user = param;
      }

      public String getPassword() {
            return password;
      }

      public void setPassword(String param)  {
            this.password = param;
      }

      public String getSchema() {
            return schema;
      }

      public void setSchema(String param)  {
            this.schema = param;
      }

      public int getPort() {
            return port;
      }

      /**
       * Any int is accepted, including 0 and negative values.
       */
      public void setPort(int param)  {
            this.port = param;
      }

      public String getTimeout() {
            return timeout;
      }

      public void setTimeout(String param)  {
            this.timeout = param;
      }

      public String getCharset() {
            return charset;
      }

      public void setCharset(String param)  {
            this.charset = param;
      }

      public String getRole() {
            return role;
      }

      public void setRole(String param)  {
            this.role = param;
      }

      public String getLocale() {
            return locale;
      }

      public void setLocale(String param)  {
            this.locale = param;
      }

      public String getProxyHost() {
            return proxyHost;
      }

      public void setProxyHost(String param)  {
            this.proxyHost = param;
      }

      public String getOption() {
            return option;
      }

      public void setOption(String param)  {
            this.option = param;
      }

      public String getTitle() {
            return title;
      }

      public void setTitle(String param)  {
            this.title = param;
      }

      public String getComment() {
            return comment;
      }

      public void setComment(String param)  {
            this.comment = param;
      }

      public boolean isEnabled() {
            return enabled;
      }

      public void setEnabled(boolean param)  {
            this.enabled = param;
      }

}
