package GardeZa;

/**
 * The exception class to be thrown whenever an exception occurs within a module.
 *
 * Consists of two message strings: a short message containing only the message text,
 * and a long message containing source + "--" + message text (the default).
 *
 */
public class ApiException2 extends Exception  {

   /** Candidate for serialVersionUID modifier*/
   private static final long SERIAL_VERSION = 1L;
   private String source;
   private String messageText;

    /**
    * 2 parameter constructor.
     *
     * @param source the source of the error
     * @param messageText textual message containing description of error
    */
   public ApiException2(String source, String messageText) {
      super(messageText);
      this.source = source;
      // The long message is "source -- text"; a null source gives " -- text".
      this.messageText = (source == null ? "" : source) + " -- " + messageText;
   }

   /**
     * 3 parameter constructor with a cause.
     * @param source the source of the error
     * @param messageText textual message containing description of error
     * @param cause the throwable
     */
    public ApiException2(String source, String messageText, Throwable cause) {
        super(messageText, cause);
        this.source = source;
        this.messageText = (source == null ? "" : source ) + " -- " + messageText;
    }


    /**
     * 3 parameter constructor with an explicit long message.
     *
     * @param source the source of the error
     * @param defaultText error text
     * @param messageText the long message text
     */
   public ApiException2(String source, String defaultText, String messageText) {
      // Here getMessage() returns defaultText, while getMessageText() returns the given text
      // without the source prefix.
      super(defaultText);
      this.source = source;
      this.messageText = messageText;
   }


    /**
     * Get the message that contains the source. 
     * In some instances we want this, although default is to only return the message text.
     *
     * @return the message text
     */
   public String getMessageText() {
      return messageText;
   }

   /**
     * Set the long message text.
     * @param messageText the message text
     */
    public void setMessageText(String messageText) {
       this.messageText = messageText;
    }

    /**
     * Get the source of the error.
     * @return source value
     */
   public String getSource() {
      return source;
   }

   /**
    * The source doubles as the error code.
    */
   public String getErrorCode() { return getSource(); }

   /** The details of the error, as a script's catch reads them: the long message. */
   public String getDetails() { return getMessageText(); }
}
