/*
 * Callback receiving a code with a message, or a long value with a code.
 */
package GardeZa;

public interface CodeMessageListener {
   void handleCodeMessage(int code, String message);

   void handleLongCode(long value, int code);
}
