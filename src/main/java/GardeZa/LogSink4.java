package GardeZa;

/**
 * Declares two callbacks: one takes an int and a string, the other takes a long and an int.
 */
public interface LogSink4
{
    void report(int p0, String p1);
    
    void reportCount(long p0, int p1);
}
