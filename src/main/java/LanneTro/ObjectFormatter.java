package LanneTro;

/**
 * The charset mode and charset names of a component, under the names the security settings
 * call; StatusHolder keeps them.
 */
class ObjectFormatter extends StatusHolder {

   ObjectFormatter(boolean autoDetect) {
      super(autoDetect);
   }

   void setCharsetMode(int newMode) {
      setMode(newMode);
   }

   int getCharsetMode() {
      return getMode();
   }
}
