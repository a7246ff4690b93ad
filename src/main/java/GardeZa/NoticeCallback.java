package GardeZa;

/**
 * Receives text, flag, record and code notifications.
 */
public interface NoticeCallback
{
    public void onText(int code, String text);

    public void onFlag(int flag);

    public void onRecord(int id, long position, int length, byte[] data);

    public void onCode(int code);

    // The events of a file transfer; direction tells an upload from a download.
    public void onTransferStart(int direction);

    public void onTransfer(int direction, int bytesTransferred, int percentDone, byte[] data);

    public void onTransferEnd(int direction);

    public void onError(int code, String description);
}
