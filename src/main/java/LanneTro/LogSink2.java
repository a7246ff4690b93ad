/*
 * Callback contract of sixteen methods that pass message codes, names, texts and data to an
 * implementing sink. fillFlags and fillBytesFlags take boolean arrays, whose elements an
 * implementation can set for the caller to read back.
 */
package LanneTro;

public interface LogSink2
{ 
    void notifyCode(int code,String message);
    void notifyNamed(String name,int code,String message);
    void reportCode(int code,String message);
    void handleId(int id);
    void logCode(int code,String message);
    void logText(String name,String message);
    void notifyPair(int code,String message,String content);
    void reportText(String name,String message);
    void notifyDetails(int id,String name,String value,String type,String content,String content1,String content2,String content3,String content4,String content5);
    void fillFlags(String count,boolean[] char1);
    void notifyFlags(String name,String messageType,String ts,String action,String reason,boolean timestamp);
    void fillBytesFlags(byte[] scope,String data,String iv,String mode,boolean[] scope1);
    void notifyText(String message);
    void reportId(int code);
    void reportNamed(String code,int message,String content);
    void notifyData(int code,long message,int content,byte[] reason);
}
