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
}
