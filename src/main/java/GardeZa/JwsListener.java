package GardeZa;

/**
 * Receives the events of a JwsTask: errors, the key id and algorithm of each header read, and
 * each header entry with its JSON type.
 */
public interface JwsListener {
    void onError(int code, String message);

    void notifyStatus(String status, String message);

    void notifyDetail(String messageType, String message, int iStatus);
}
