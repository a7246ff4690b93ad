package GardeZa;

/**
 * Raised when rsb:continue is used outside of an enum or call.
 */
public class ContinueException extends LocatedException
{
   /**
    * Builds the located error from the source element, with the rsb:continue keyword as the tag.
    */
   public ContinueException(Element source)
   {
      super("rsb:continue", "rsb:continue can only be used within a enum or call", source);
   }
}
