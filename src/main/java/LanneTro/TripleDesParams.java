package LanneTro;

//-------------------------------------------------------------------------
class TripleDesParams extends XmlTransformer implements StatusCallback2
{
   //----------------------------------------------------------------------------
   public TripleDesParams(Object parent, Object lock)
   {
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
      // Always false, whatever the flag passed to setFlag.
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

} // TripleDesParams
