/*
 * Declares a backend that offers input and output StreamWrappers, a string membership test, query
 * dispatch with settings, and open, close and flush.
 */
package GardeZa;

public interface StatementBackend { 
    public abstract StreamWrapper getInput();
    
    public abstract StreamWrapper getOutput();
    
    public abstract boolean contains(String value);

    public abstract void dispatch(boolean flag, String query, ConnectionSettings4 ctx) throws ApiException2;
    
    public abstract void open();
    
    public abstract void close();
    
    public abstract void flush();
}
