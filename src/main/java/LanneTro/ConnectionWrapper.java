/*
 * Presents a CryptoException3 object as a named connection API: each getter or setter forwards to
 * one of its short-named methods, and setters and actions wrap any ConfigException in an unchecked
 * CodedRuntimeException. The wrapper passes itself as both constructor arguments of that object.
 * onError and onWarning forward codes and messages to an optional PairListener, which setListener
 * can replace at any time.
 */
package LanneTro;

public class ConnectionWrapper implements ErrorListener6 {
   private CryptoException3 connection = null;
   private PairListener listener = null;

   public ConnectionWrapper() {
      this((PairListener) null);
   }

   public ConnectionWrapper(PairListener listener) {
      this.listener = listener;

      // These calls match what setDatabase, setPort, setHost, setPassword, setTimeout and setUser
      // would do with empty strings, port 88 and timeout 60, and they run while the o flag is
      // true; a ConfigException here is swallowed, and o is set back to false afterwards either
      // way.
      try {
         this.connection = new CryptoException3(this, this);
         this.connection.o = true;
         this.connection.g(false);
         this.connection.e("");
         this.connection.h(88);
         this.connection.c("");
         this.connection.f("");
         this.connection.w(60);
         this.connection.d("");
      } catch (ConfigException e) {
      }

      this.connection.o = false;
   }

   public void setListener(PairListener listener) {
      this.listener = listener;
   }

   public byte[] getBuffer() {
      return this.connection.D();
   }

   public String getHost() {
      return this.connection.B();
   }

   /**
    * Like the other setters and actions, this turns the checked ConfigException into a
    * CodedRuntimeException, so callers need no checked-exception handling.
    */
   public void setDatabase(String database) {
      try {
         this.connection.e(database);
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public int getPort() {
      return this.connection.A();
   }

   public void setPort(int port) {
      try {
         this.connection.h(port);
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public String getUser() {
      return this.connection.o();
   }

   public void setHost(String host) {
      try {
         this.connection.c(host);
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public String getDatabase() {
      return this.connection.C();
   }

   public void setPassword(String password) {
      try {
         this.connection.f(password);
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public int getTimeout() {
      return this.connection.bX();
   }

   public void setTimeout(int timeout) {
      try {
         this.connection.w(timeout);
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public String getPassword() {
      return this.connection.z();
   }

   public void setUser(String user) {
      try {
         this.connection.d(user);
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public void connect() {
      try {
         this.connection.E();
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public String escapeValue(String value) {
      try {
         return this.connection.h(value);
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public void flush() {
      try {
         this.connection.cc();
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public void disconnect() {
      try {
         this.connection.aL();
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public void reset() {
      try {
         this.connection.a();
      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   public void close() {
      try {
         // close does nothing when no connection object exists.
         if (this.connection != null) {
            this.connection.r();
         }

      } catch (ConfigException e) {
         throw new CodedRuntimeException(e);
      }
   }

   /**
    * Error codes and messages go to the listener's notifyStart; with no listener set they are
    * dropped.
    */
   public void onError(int code, String message) {
      if (this.listener != null) {
         this.listener.notifyStart(code, message);
      }

   }

   /**
    * Warnings go to notifyEnd and are likewise dropped when no listener is set.
    */
   public void onWarning(int code, String message) {
      if (this.listener != null) {
         this.listener.notifyEnd(code, message);
      }

   }
}
