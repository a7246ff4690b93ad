/*
 * Declares callbacks for reporting errors, entries, records, values, tags, events and claims to
 * one receiver; report is a default that forwards its arguments unchanged to onError.
 */
package LanneTro;

public interface ErrorSink {
    void onError(int errorCode, String message);

    void onEntry(String downloadId, String fileName, int seqNo);

    void onRecord(String downloadId, String status, int progressPercent);

    void onValue(String path, String name);

    void onTag(String status, String msg);

    void onEvent(String eventName, String message);

    void onEventWithIndex(String eventName, String data, int options);

    void reportClaim(String name, String value, int type);

    default void report(int errorCode, String message) { onError(errorCode, message); }

}
