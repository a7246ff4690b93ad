package GardeZa;

/**
 * Receives log messages of different levels.
 */
public interface LogListener {

    /**
     * A general informative message. 
     */
    public void onInfo(String message);

    /**
     * A warning message. 
     */
    public void onWarning(String message);

    /**
     * An error message with its error code. 
     */
    public void onError(int errorCode, String message);
    
    /**
     * A message containing extra details. 
     */
    public void onNotice(String message);

    /**
     * A detailed debugging message. 
     */
    public void onDebug(String message);
}
