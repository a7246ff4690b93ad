/*
 * Status callback and parameter holder whose callbacks do nothing. It reports the algorithm name
 * 3DES, an empty description and version, and that it is not supported, while the key name and
 * encrypted-key XPath are kept in text buffers.
 */
package LanneTro;

//-------------------------------------------------------------------------
class TripleDesParams extends XmlTransformer implements StatusCallback2
{
   //----------------------------------------------------------------------------
   public TripleDesParams(Object parent, Object lock)
   {
      // Parent and lock pass straight to XmlTransformer.
      super(parent, lock);
   }
   
   //----------------------------------------------------------------------------
   public void onStatus(String status, int statusLevel, String message)
   {
   }
   
   //----------------------------------------------------------------------------
   public void onBegin(String operation)
   {
   }
   
   //----------------------------------------------------------------------------
   public String getAlgorithmName()
   {
      return "3DES";
   }
   
   //----------------------------------------------------------------------------
   public void setFlag(boolean isEnabled)
   {
   }
   
   //-----------------------------------------------------------------------------
   public boolean isSupported()
   {
      // Always false here, whatever setFlag was given, since setFlag stores nothing.
      return false;            
   }

   //-----------------------------------------------------------------------------
   public void onEnd(String operation)
   {

   }
   
   //-----------------------------------------------------------------------------
   public String getDescription()
   {
      return "";
   }

   //-----------------------------------------------------------------------------
   public void onFinish(String operation)
   {

   }

   //-----------------------------------------------------------------------------
   public String getVersion()
   {
      return "";
   }   

   //-----------------------------------------------------------------------------
   private TextBuffer3 keyName = new TextBuffer3();
   /**
    * Both buffers start empty; their text is read and replaced only through the accessors below.
    */
   private TextBuffer3 encryptedKeyXPath = new TextBuffer3();

   /** The KeyName written in the KeyInfo. */
   public String getKeyName()
   {
      return keyName.getText();
   }

   public void setKeyName(String name)
   {
      keyName.setText(name);
   }

   /** Where the EncryptedKey goes; empty embeds it in the EncryptedData's KeyInfo. */
   public String getEncryptedKeyXPath()
   {
      return encryptedKeyXPath.getText();
   }

   public void setEncryptedKeyXPath(String xpath)
   {
      encryptedKeyXPath.setText(xpath);
   }

} // TripleDesParams
