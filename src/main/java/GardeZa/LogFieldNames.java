/*
 * Shared string keys naming the type, message and timestamp fields.
 */
package GardeZa;

class LogFieldNames {
   public static String TYPE_KEY = "type";
   public static String MESSAGE_KEY = "message";
   public static String TIMESTAMP_KEY = "timestamp";
}
