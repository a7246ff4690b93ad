/*
 * Receives errors by numeric code, warnings with a string code and a duration, and informational
 * messages.
 */
package LanneTro;

public interface ErrorSink3
   {
   public void onError(int errorCode, java.lang.String message);

   public void onWarning(java.lang.String code, java.lang.String message, int durationOpt);

   public void onInfo(java.lang.String code, java.lang.String message);
   }
