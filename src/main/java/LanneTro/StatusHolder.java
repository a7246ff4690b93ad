package LanneTro;

/**
 * The charset mode and charset names of a component; the MIME header codec keeps them.
 */
class StatusHolder extends MimeHeaderCodec {

   StatusHolder(boolean autoDetect) {
      super(autoDetect);
   }

   /** The charsets as "primary/fallback". */
   String getCharset() {
      return getCharsetString();
   }

   void setCharset(String value) {
      setCharsetString(value);
   }
}
