/*
 * Holds one deferred callback for a ParseCallbacks target. A setter records an action code and its
 * arguments, and dispatch later delivers them to the matching target method. dispatch runs under
 * the target's monitor, resets the action to 0 before calling, and afterwards wakes every thread
 * waiting on that monitor. isIdle reports whether nothing is pending.
 */
package GardeZa;

class PendingCall
{
  private static final int ACTION_TEXT = 2;
  private static final int ACTION_BINARY = 3;
  private static final int ACTION_ERROR = 4;
  private static final int ACTION_WARNING = 5;
  private static final int ACTION_ERROR_VALUES = 6;
  private static final int ACTION_NAMED_ERROR = 7;
  private static final int ACTION_STATUS = 8;
  private ParseCallbacks target;
  private Object lock;
  private int action;
  /**
   * error carries the payload of actions 4 to 8. text serves both setText and setBinary, where it
   * holds the xml name.
   */
  private ErrorUtil error;
  private String name;
  private Object value1;
  private Object value2;
  private byte[] data;
  private String columnName;
  private String typeName;
  private String text;
  private boolean[] flags;
  
  PendingCall(ParseCallbacks target)
  {
    this.target = target;
    this.lock = target.monitor;
  }
  
  void setError(ErrorUtil err)
  {
    this.action = 4;
    this.error = err;
  }
  
  void setNamedError(String streamId, ErrorUtil err)
  {
    this.action = 7;
    this.name = streamId;
    this.error = err;
  }
  
  void setWarning(ErrorUtil err)
  {
    this.action = 5;
    this.error = err;
  }
  
  void setBinary(byte[] value, String columnName, String colType, String xmlName, boolean[] mask)
  {
    this.action = 3;
    this.data = value;
    this.columnName = columnName;
    this.typeName = colType;
    this.text = xmlName;
    this.flags = mask;
  }
  
  void setText(String xmlChunk)
  {
    this.action = 2;
    this.text = xmlChunk;
  }
  
  void setErrorWithValues(ErrorUtil err, Object code, Object data)
  {
    this.action = 6;
    this.error = err;
    this.value1 = code;
    this.value2 = data;
  }
  
  /**
   * Clears value1 and value2 so values from an earlier setErrorWithValues are not passed on.
   */
  void setStatus(ErrorUtil msg)
  {
    this.action = 8;
    this.error = msg;
    this.value1 = null;
    this.value2 = null;
  }
  
  void dispatch()
  {
    synchronized (this.lock)
    {
      // The action is read and reset under the lock, so each recorded call is delivered at most
      // once. A zero or unknown action delivers nothing but still notifies waiters.
      int action = this.action;
      this.action = 0;
      switch (action)
      {
      case 2: 
        this.target.onText(this.text);
        break;
      case 3: 
        this.target.onBinaryColumn(this.data, this.columnName, this.typeName, this.text, this.flags);
        break;
      case 5: 
        this.target.onWarning(this.error);
        break;
      case 4: 
        this.target.onError(this.error);
        break;
      case 7: 
        this.target.onNamedError(this.name, this.error);
        break;
      case 6: 
        this.target.onErrorWithValues(this.error, this.value1, this.value2);
        break;
      case 8: 
        this.target.onStatus(this.error);
        break;
      default: 
        break;
      }
      ThreadUtil.notifyAllOn(this.lock);
    }
  }
  
  boolean isIdle()
  {
    return this.action == 0;
  }
}
