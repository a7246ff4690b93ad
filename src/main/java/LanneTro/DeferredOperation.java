package LanneTro;

/**
 * Holds at most one pending action and its arguments. A new schedule call replaces the action, and
 * run() performs it on the connection.
 */
class DeferredOperation
{
  private static final int ACTION_QUERY = 2;
  private static final int ACTION_BULK_LOAD = 3;
 private static final int ACTION_COMMIT = 4;
  private static final int ACTION_ROLLBACK = 5;
  private static final int ACTION_PREPARE = 6;
 private static final int ACTION_EXECUTE_NAMED = 7;
  private static final int ACTION_CLOSE = 8;
 private Connection9 connection = null;
 private Object lock = null;
  private int action = 0;
  private ExceptionUtil completion = null;
  private String identifier = null;
  private Object firstArg = null;
  private Object secondArg = null;
  private byte[] data = null;
  private String nameOne = null;
 private String nameTwo = null;
 private String text = null;
  private boolean[] flags = null;

  DeferredOperation(Connection9 paramConnection9)
  {
    this.connection = paramConnection9;
    // Shares the connection's lock, so run() serialises with other work on the same connection.
    this.lock = paramConnection9.lock;
  }

  void scheduleCommit(ExceptionUtil paramExceptionUtil)
  {
   this.action = ACTION_COMMIT;
    this.completion = paramExceptionUtil;
 }

  void scheduleNamedExecute(String paramString, ExceptionUtil paramExceptionUtil)
  {
    this.action = ACTION_EXECUTE_NAMED;
  this.identifier = paramString;
   this.completion = paramExceptionUtil;
  }

 void scheduleRollback(ExceptionUtil paramExceptionUtil)
  {
   this.action = ACTION_ROLLBACK;
    this.completion = paramExceptionUtil;
 }

  void scheduleBulkLoad(byte[] paramArrayOfByte, String paramString1, String paramString2, String paramString3, boolean[] paramArrayOfBoolean)
  {
   this.action = ACTION_BULK_LOAD;
    this.data = paramArrayOfByte;
   this.nameOne = paramString1;
  this.nameTwo = paramString2;
   this.text = paramString3;
    this.flags = paramArrayOfBoolean;
  }

 void scheduleQuery(String paramString)
  {
   this.action = ACTION_QUERY;
    this.text = paramString;
 }

 void schedulePrepared(ExceptionUtil paramExceptionUtil, Object paramObject1, Object paramObject2)
  {
   this.action = ACTION_PREPARE;
    this.completion = paramExceptionUtil;
    this.firstArg = paramObject1;
   this.secondArg = paramObject2;
  }

  /**
   * Clears the prepare arguments so the closed operation keeps no references to them.
   */
  void scheduleClose(ExceptionUtil paramExceptionUtil)
  {
    this.action = ACTION_CLOSE;
   this.completion = paramExceptionUtil;
    this.firstArg = null;
   this.secondArg = null;
  }

  void run()
  {
   synchronized (this.lock)
    {
      int i = this.action;
      // Cleared before dispatch, so isIdle() is true once run() is done and a second run() does
      // nothing.
      this.action = 0;
      switch (i)
      {
      case ACTION_BULK_LOAD:
        this.connection.bulkLoad(this.data, this.nameOne, this.nameTwo, this.text, this.flags);
        break;
      case ACTION_PREPARE:
        this.connection.prepare(this.completion, this.firstArg, this.secondArg);
        break;
     case ACTION_CLOSE:
        this.connection.close(this.completion);
        break;
      case ACTION_COMMIT:
        this.connection.commit(this.completion);
        break;
      case ACTION_QUERY:
       this.connection.runQuery(this.text);
        break;
     case ACTION_ROLLBACK:
        this.connection.rollback(this.completion);
        break;
      case ACTION_EXECUTE_NAMED:
        this.connection.executeNamed(this.identifier, this.completion);
       break;
     default:
       break;
      }
      // Waiters are notified even when no action was pending.
      ThreadUtils.notifyWaiters(this.lock);
    }
 }

  boolean isIdle()
  {
    return this.action == 0;
  }
}
