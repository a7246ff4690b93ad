package GardeZa;

/**
 * Declares callbacks for text, label and caption updates by index or name, index selection and
 * clearing, flag arrays, records, byte blocks, logged messages and events. Implementations receive
 * these callbacks as a java.util.EventListener.
 */
public interface EventSink extends java.util.EventListener
{
    void setTextAt(int p0, String p1);
    
    void setNamedText(String p0, int p1, String p2);
    
    void setLabelAt(int p0, String p1);
    
    void selectIndex(int p0);
    
    void setCaptionAt(int p0, String p1);
    
    void setPair(String p0, String p1);
    
    void setTextPair(int p0, String p1, String p2);
    
    void setFlags(String p0, boolean[] p1);
    
    void setRecord(String p0, String p1, String p2, String p3, String p4, boolean p5);
    
    void setNamedLabel(String p0, int p1, String p2);
    
    void clearIndex(int p0);
    
    void setBlock(int p0, long p1, int p2, byte[] p3);

    void onMessage(int level, String message);

    void onEvent(int level, String side, int id, String notifyString, boolean send);
}
