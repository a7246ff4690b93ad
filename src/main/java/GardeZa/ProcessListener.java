package GardeZa;

/**
 * Receives the events of a MultipartFormRequest; an owner that implements it gets each event
 * the request raises.
 */
public interface ProcessListener {
    void notifyError(int status, String message);

    void notifyItem(String identifier, int count, String item);

    void notifyFlags(String identifier, boolean[] flags);

    void notifyWarning(int size, String message);

    void notifyStatus(int webStatus, String message);

    void notifyValue(String identifier, String value);

    void notifyDetail(String identifier1, String identifier2, String identifier3, String identifier4, String value, boolean finished);

    void notifyStep(int step);

    void notifyStepTotal(int total);

    void notifyData(int type, long bytes, int steps, byte[] data);

    void notifyCountValue(int total);

    void notifyEvent(int type, String token, String data);

    void notifyEntry(String name, int index, String content);
}
