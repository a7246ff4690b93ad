package LanneTro;

/**
 * The end-of-data answer of the MySQL protocol, with its warning count and server status flags.
 */
public class EofPacket {
    private int warningCount;
    private int serverStatus;

    public EofPacket(int warningCount, int serverStatus) {
        this.warningCount = warningCount;
        this.serverStatus = serverStatus;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getServerStatus() {
        return serverStatus;
    }
}
