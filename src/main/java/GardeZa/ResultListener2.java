/*
 * Declares callbacks through which a producer reports errors, warnings, informational text, data
 * blocks with position, begin and end status, named values, messages, credentials, and several
 * kinds of typed records, ranges, segments and entries. Each event arrives as plain arguments, so
 * an implementer needs no shared state with the caller.
 */
package GardeZa;

public interface ResultListener2 {

   // PUBLIC INTERFACE

   // Messaging
   void reportError(int code, String message);
   void reportWarning(int count, String message);
   void reportInfo(String name, String text);
   void onBlock(int size, long position, int type,
                byte[] buffer);
   void onBegin(int flags);
   void onEnd(int status);
   void onNamedValue(String name, int value, String text);

   // Data
   void onMessage(String message);
   /**
    * userFlags is a boolean array, so an implementer may read or set its elements.
    */
   void onCredentials(byte[] certificate, String password, String name, String guid, boolean[] userFlags);

   // Event
   void onRecord(int attachments, String path, long created_on,
                String ext,
                boolean is_text, 
                String format,
                String mime, 
                String path1, 
                String name, 
                String disk_size, 
                String size, 
                int level, 
                String provider,
                String key, 
                long read_on);

   void onRange(String type, String mime,
                String id, long seq_no,
                long ts, String descr, 
                String options);

   void onSegment(String name, String format,
			String direction, String command, int sequence, long offset);

   void onEntry(String name, String dif_type, String part,
                     String rsp_action, int value);

} // ResultListener2
