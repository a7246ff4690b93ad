package LanneTro;

/**
 * A listener that just does not do anything
 */
class NoOpListener extends ProgressTransformBase implements ErrorLogger {
/**
 * constructor
 * @param originatingItem Object
 * @param activeFile Object
 */
public NoOpListener(Object originatingItem,
                       Object activeFile) {
  super(originatingItem, activeFile);
}


/**
 * doesnt do anything
 * @param message String
 */
public void setLabel(String message){}

 /**
  * Errors passed here are discarded.
  */
 public void logError(String s, int i, String s1) {
   // Dont do anything here.
 }


/**
 * doesnt do anything
 * @param b boolean
 */
public void setActive(boolean b){}

/**
 * @return boolean
 */
public boolean isActive(){ return false; }

/**
 *
 * @param cat String
 */
public void setCategory(String cat) {}

/**
 * @return String
 */
public String getLabel() { return ""; }

/**
 * doesnt do anything
 */
public void onReset() {}

/**
 * Log lines passed here are discarded.
 * @param type int
 * @param text String
 */
public void onLog(int type, String text) {}

/**
 * The encrypted data found is not acted on.
 * @param id String
 * @param type int
 * @param mimeType String
 */
public void onEncryptedData(String id, int type, String mimeType) {}
  }
