package LanneTro;

public interface StatusListener10 {
    void reportStatus(String source, int code, String message);

    void reportCode(int code, String message);

    void reportProgress(long position, int current, int total, boolean[] flags);

    void reportMessage(String message);
}
