/*
 * Enumerates six call kinds, from operations and table metadata to connect and info.
 */
package GardeZa;

enum CallType {
    CALL_OPERATION,
    CALL_TABLE_META,
    CALL_TABLE_DATA,
    CALL_DISCONNECT,
    CALL_CONNECT,
    CALL_INFO;
}
