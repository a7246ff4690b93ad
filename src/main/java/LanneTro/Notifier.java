package LanneTro;

/**
 * Kinds of calls a session dispatches.
 */
enum Notifier {
    CALL_OPERATION,
    CALL_TABLE_META,
    CALL_TABLE_DATA,
    CALL_DISCONNECT,
    CALL_CONNECT,
    CALL_INFO;
}
