/*
 * Checked exception with an optional message and no added state.
 */
package LanneTro;

public class ProcessingException extends Exception {
   public ProcessingException() {
   }

   public ProcessingException(String message) {
      super(message);
   }
}
