/*
 * Exposes a log item named _log with three properties, info, error and warning, matched
 * case-insensitively. Setting one stores the text and forwards it to the owner's requestInfo
 * logger at the owner's log level. Reads return the last stored text, and the logger is looked up
 * lazily on the first set.
 */
package LanneTro;

import java.util.Vector;

class LogChannel extends UnsupportedItem {
   public static String logName = "_log";
   ProviderLogger sink = null;
   RequestContext owner = null;
   String infoMessage = "";
   String errorMessage = "";
   String warningMessage = "";

   public LogChannel(RequestContext owner) {
      this.itemName = logName;
      this.owner = owner;
   }

   @Override
   public ODataAnnotations filter(String name, boolean ignoreCase) {
      // Returns itself for any name, so every filter resolves to this channel.
      return this;
   }

   @Override
   public String getValue(String propertyName, boolean ignoreCaseForTag) {
      if (propertyName.toLowerCase().equals("info")) {
         return this.infoMessage;
      } else if (propertyName.toLowerCase().equals("error")) {
         return this.errorMessage;
      } else {
         return propertyName.toLowerCase().equals("warning") ? this.warningMessage : null;
      }
   }

   @Override
   public void setProperty(String propertyName, String value) {
      // When the owner has no requestInfo, the set is dropped entirely, and the stored message is
      // not updated either.
      if (this.sink == null) {
         this.sink = this.owner.requestInfo;
      }

      if (this.sink != null) {
         if (propertyName.toLowerCase().equals("info")) {
            this.infoMessage = value;
            this.sink.writeEntry(this.owner.options.logLevel, "info", value);
         } else if (propertyName.toLowerCase().equals("error")) {
            this.errorMessage = value;
            this.sink.writeEntry(this.owner.options.logLevel, "error", value);
         } else if (propertyName.toLowerCase().equals("warning")) {
            this.warningMessage = value;
            this.sink.writeEntry(this.owner.options.logLevel, "warning", value);
         }
      }

   }

   @Override
   public Vector listMatches(String prefix, boolean ignoreCaseForTag) {
      Vector names = new Vector();
      names.add("error");
      names.add("info");
      names.add("warning");
      return names;
   }
}
