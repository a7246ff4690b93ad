/*
 * Gives a networking component its runtime checks and session control. Once per class load, a
 * static initializer detects AWT, the Android release and the JDK level, then picks the platform
 * engine. Each instance tracks timeouts, interrupts, its owning thread and an optional transcript.
 * Waits, interrupts and timeout changes synchronize on the one lock taken from the superclass, and
 * waitFor is where pending errors are raised. processProperty reads and sets options by name.
 * Recording writes traffic as an expect script to a file, a memory buffer or both. openRecordFile
 * must run before writeRecord can reach a file.
 */
package LanneTro;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ExpectRecorder extends SecurityConfig {
  private static boolean awtAvailable = true;

  /**
   * Record types used by recordCommandWithSuffix; each value is also the index of its name in
   * TYPE_NAMES.
   */
  static final int CLIENT_TYPE = 0;
  static final int SERVER_TYPE = 1;
  static final int INFO_TYPE = 2;

  static final int EXPECT = 0;
  static final int SEND = 1;

  static final int OTHER = 2;
  static final String[] TYPE_NAMES = new String[] {"CLIENT", "SERVER", "INFO"};
  protected boolean useDaemonThreads = true;
  /** The sync object the component's threads synchronize on; waiters are woken through it. */
  protected final Object lock;
  /**
   * Set by the static initializer through selectEngine and read through getEngine; it stays null
   * if selectEngine refuses the level.
   */
  static protected NetworkPlatform engine = null;
  static protected int jdkVersion = 1;
  /**
   * Empty unless the VM is Dalvik and Build.VERSION.RELEASE could be read;
   * FirewallSettings.setAutoDetect treats any non-empty value as meaning Android.
   */
  static protected String androidRelease = "";
  static protected double androidVersion = 0.0;

  static NetworkPlatform getEngine() {
    return ExpectRecorder.engine;
  }

  // Detects AWT, the Android release and the JDK level, then picks the platform engine.
  static {
    // Error is caught as well as Exception because a class that is missing or fails to load can
    // surface as a LinkageError instead of ClassNotFoundException.
    try {
      awtAvailable = Class.forName("java.awt.EventQueue") != null;
    } catch (Exception e) {
      awtAvailable = false;
    } catch (Error r) {
      awtAvailable = false;
    }
    // Falls back to "1.1" when the property is absent.
    String javaVersion = System.getProperty("java.version", "1.1");
    if (System.getProperty("java.vm.name").equals("Dalvik")) {
      try {
        Class cls = Class.forName("android.os.Build$VERSION");
        java.lang.reflect.Field fld = cls.getField("RELEASE");
        ExpectRecorder.androidRelease = (String)fld.get(null);
        // Keeps the digits and the first dot and cuts at the first other character. RELEASE
        // "4.4.2" becomes "4.4" and 4.4, while "10" stays whole and gives 10.0. If parsing fails,
        // androidRelease stays set and androidVersion stays 0.0.
        String test = ExpectRecorder.androidRelease.trim();
        int i = test.indexOf(".");
        for (int n = 0; n < test.length(); n++) {
          if (n != i && !Character.isDigit(test.charAt(n))) {
            test = test.substring(0, n);
            break;
          }
        }
        ExpectRecorder.androidVersion = Double.parseDouble(test);
      } catch (Exception u) {}
        catch (Error t) {}
    }  

      // A Dalvik VM that reports java.version "0" is treated as level 5.
      if (javaVersion.equals("0") && System.getProperty("java.vm.name").equals("Dalvik")) {
        ExpectRecorder.jdkVersion = 5;
      } else {
        // This is string order, not numeric. "1.6.0_45" sorts below "1.7" and maps to 6. "1.8.0",
        // "11" and "17.0.2" all sort at or above "1.8", so they map to 7.
        if (javaVersion.compareTo("1.2") < 0)
          ExpectRecorder.jdkVersion = 1;
        else if (javaVersion.compareTo("1.3") < 0)
          ExpectRecorder.jdkVersion = 2;
        else if (javaVersion.compareTo("1.4") < 0) {
          ExpectRecorder.jdkVersion = 3;
        } else if (javaVersion.compareTo("1.5") < 0) {
          ExpectRecorder.jdkVersion = 4;
        } else if (javaVersion.compareTo("1.6") < 0) {
          ExpectRecorder.jdkVersion = 5;
        } else if (javaVersion.compareTo("1.7") < 0) {
          ExpectRecorder.jdkVersion = 6;
        } else if (javaVersion.compareTo("1.8") < 0) {
          ExpectRecorder.jdkVersion = 7;
        } else {
          ExpectRecorder.jdkVersion = 7;
        }
      }
    // Passing the detected level itself means canSimulateJdk accepts it, so an engine is set
    // whenever initialization completes.
    selectEngine(jdkVersion);
  }

  static int getJdkVersion() {
    return ExpectRecorder.jdkVersion;
  }

  /**
   * Only levels up to the detected one can be chosen. A higher request prints a message to
   * standard error and returns false, and the engine is left unchanged.
   */
  private static boolean canSimulateJdk(int newVersion) {
    if (newVersion <= ExpectRecorder.jdkVersion) {
      return true;
    } else {
      System.err.println("Cannot simulate JDK " + newVersion + ". Current JDK is " +
          System.getProperty("java.version", "unknown") + ".");
      return false;
    }
  }

  /**
   * Level 1 gets DefaultNetworkAdapter, levels 2 and 3 get DefaultSocketAndFileHelper, and level 4
   * and above get SystemAccessor.
   */
  private static void selectEngine(int newVersion) {
    if (ExpectRecorder.canSimulateJdk(newVersion)) {
      if (newVersion < 2)
        ExpectRecorder.engine = new DefaultNetworkAdapter();
      else if (newVersion < 4) {
        ExpectRecorder.engine = new DefaultSocketAndFileHelper();
      } else {
        ExpectRecorder.engine = new SystemAccessor();
      }
    }
  }

  protected NameValuePair pendingRequest = null;

  protected void setUseMasterThread(boolean value) {
    useMasterThread = value;
  }


  protected boolean isUseMasterThread() {
    return useMasterThread;
  }


  protected void setSynchronizeEvents(boolean value) {
    synchronizeEvents = value;
  }


  protected boolean isSynchronizeEvents() {
    return synchronizeEvents;
  }




  ExpectRecorder(Object source) {
    super(source);
    // lock must be assigned before setGuiAvailable, which synchronizes on it.
    this.lock = getSyncObject();
    try {
      setGuiAvailable(awtAvailable);
      // Field initializers such as useCustomAwtEventQueue = true run as soon as super() returns,
      // before this body, so the false set here is the value that stays.
      if (ExpectRecorder.getJdkVersion() >= 7) {
        useCustomAwtEventQueue = false;
      }
    } catch (ServiceException e) {
    }
  }


  protected int absoluteTimeoutValue = 0;
  /**
   * Start of the current timeout window in milliseconds since the epoch, or 0 when no absolute
   * timeout value is set; waitForTimeout measures its deadline from here.
   */
  protected long timeoutStart = 0L;
  protected boolean absoluteTimeout = false;
  /**
   * Milliseconds per timeout unit. 1000 reads absoluteTimeoutValue as seconds and 1 reads it as
   * milliseconds; the TimeoutInMilliseconds property switches it.
   */
  protected int timeoutMultiplier = 1000;

  /**
   * A value of 0 turns the idle timer off, and idleStart is then kept at 0.
   */
  protected int idleTimeout = 0;
  protected long idleStart = 0L;

  private boolean useMasterThread = true;
  protected Thread currentThread = null;
  /**
   * Owners saved by setThread, newest last; popThread restores them from the end.
   */
  private Vector threadStack = new Vector();
  protected boolean synchronizeEvents = false;
  private boolean guiAvailable = false;
  private boolean useCustomAwtEventQueue = true;
  private String recordFile = "";
  private FileOutputStream recordStream = null;
  protected ByteBuffer3 recorder = null;

  private String threadCulture = "";

  private String threadUiCulture = "";

  /**
   * Makes the calling thread the owner, unless UseMasterThread is off.
   */
  void attachCurrentThread() {
    if (useMasterThread) this.setThread(ThreadUtils.currentThread());
  }


  Thread getThread() {
    return this.currentThread;
  }


  /**
   * Only a real change pushes the previous owner, which may be null. Setting the same thread again
   * leaves the stack untouched.
   */
  void setThread(Thread newThread) {
    if (currentThread != newThread) {
      threadStack.addElement(currentThread);
      currentThread = newThread;
    }
  }


  /**
   * With an empty stack the owner becomes null rather than failing.
   */
  void popThread() {
    if (threadStack.size() > 0) {
      currentThread = (Thread)threadStack.elementAt(threadStack.size() - 1);
      threadStack.removeElementAt(threadStack.size() - 1);
    } else {
      currentThread = null;
    }
  }

  public String getThreadCulture() {
    return threadCulture;
  }

  public void setThreadCulture(String threadCulture) {
    this.threadCulture = threadCulture;
  }

  public String getThreadUICulture() {
    return this.threadUiCulture;
  }

  public void setThreadUICulture(String threadUiCulture) {
    this.threadUiCulture = threadUiCulture;
  }

  @Override
  protected String processProperty(ConfigOption data) throws ServiceException {
    // Every known name follows one pattern. A valueless option is a query, answered with the
    // current value as text. Anything else sets the value and falls through to return an empty
    // string. Unknown names go to the superclass.
    if (data.matchesName("AbsoluteTimeout")) {
      if (data.isValueless()) return "" + isAbsoluteTimeout();
      else setAbsoluteTimeout(data.getBoolean());
    }
    else if (data.matchesName("UseMasterThread")) {
      if (data.isValueless()) return "" + isUseMasterThread();
      else setUseMasterThread(data.getBoolean());
    }
    else if (data.matchesName("SynchronizeEvents")) {
      if (data.isValueless()) return "" + isSynchronizeEvents();
      else setSynchronizeEvents(data.getBoolean());
    }
    else if (data.matchesName("TimeoutInMilliseconds")) {
      // Reports true only when the unit is milliseconds. Setting true makes the multiplier 1, and
      // false makes it 1000.
      if (data.isValueless()) return "" + (timeoutMultiplier == 1);
      else timeoutMultiplier = data.getBoolean() ? 1 : 1000;
    }
    else if (data.matchesName("GuiAvailable")) {
      if (data.isValueless()) return "" + isGuiAvailable();
      else setGuiAvailable(data.getBoolean());
    }
    else if (data.matchesName("RecordToFile")) {
      if (data.isValueless()) return getRecordToFile();
      else setRecordToFile(data.getRawValue());
    }
    else if (data.matchesName("RecordToString")) {
      // A query returns the bytes recorded so far as text. Setting "on", in any case, starts a new
      // empty buffer and drops any earlier recording. Any other value stops recording to a string.
      if (data.isValueless()) return recorder == null ? "" : StringHelper.getString(recorder.toByteArray());
      else if (StringHelper.equalsIgnoreCase(data.getValue(), "on")) recorder = new ByteBuffer3();
      else recorder = null;
    }
    else if (data.matchesName("UseCustomAWTEventQueue")) {
      if (data.isValueless()) return "" + isUseCustomAwtEventQueue();
      else setUseCustomAwtEventQueue(data.getBoolean());
    }
    else if (data.matchesName("ThreadCulture")) {
      if (data.isValueless()) return getThreadCulture();
      else setThreadCulture(data.getRawValue());
    }
    else if (data.matchesName("ThreadUICulture")) {
      if (data.isValueless()) return getThreadUICulture();
      else setThreadUICulture(data.getRawValue());
    }
    else if (data.matchesName("UseDaemonThreads")) {
      if (data.isValueless()) return useDaemonThreads + "";
      else useDaemonThreads = data.getBoolean();
    }
    else return(super.processProperty(data));
    return "";
  }


  public void setAbsoluteTimeout(boolean newValue) {
    absoluteTimeout = newValue;
  }


  public boolean isAbsoluteTimeout() {
    return absoluteTimeout;
  }


  public void setRecordToFile(String newFileName) {
    recordFile = newFileName;
  }


  public String getRecordToFile() {
    return recordFile;
  }


  /**
   * Wakes every thread waiting on lock so none sleeps out its current wait slice after the value
   * changes.
   */
  public void setTimeoutValue(int newValue) {
    synchronized (lock) {
      absoluteTimeoutValue = newValue;
      ThreadUtils.wakeAll(lock);
    }
  }


  public int getTimeoutValue() {
    return absoluteTimeoutValue;
  }


  /**
   * Also restarts the idle clock, or clears it when the new value is 0.
   */
  public void setIdleTimeout(int newValue) {
    idleTimeout = newValue;
    updateIdleTime();
  }


  public int getIdleTimeout() {
    return idleTimeout;
  }


  public boolean isUseCustomAwtEventQueue() {
    return useCustomAwtEventQueue;
  }


  public void setUseCustomAwtEventQueue(boolean newValue) {
    useCustomAwtEventQueue = newValue;
  }

  /**
   * Prepares a new operation under lock. It re-attaches the calling thread when events are
   * synchronized, restarts the timeout and idle clocks, and clears any error left by the previous
   * operation.
   */
  void reset() {
    synchronized (lock) {
      if (this.synchronizeEvents) this.attachCurrentThread();
      this.updateStartTime();
      pendingError = null;
    }
  }

  void updateStartTime() {
    this.updateIdleTime();
    // A zero timeout value stores 0, which waitForTimeout reads as no deadline.
    timeoutStart = (absoluteTimeoutValue == 0) ? 0L : System.currentTimeMillis();
  }


  void updateIdleTime() {
    idleStart = (idleTimeout == 0) ? 0L : System.currentTimeMillis();
  }


  public void interrupt() throws ServiceException {
    interruptWaiters();
  }


  protected void throwPendingError() throws ServiceException {
    throwPendingErrors();
  }

  /** Lets pending events and errors through, waiting briefly so other threads can run. */
  public void processEvents() throws ServiceException {
    sleepBriefly();
  }


  void interruptWaiters() {
    synchronized (lock) {
      // The interrupt arrives as a pending error with code 301. Waking the waiters lets the
      // throwPendingError after the wait in waitFor raise it.
      this.setPendingError(new ServiceException(301, "Interrupted."));
      ThreadUtils.wakeAll(lock);
    }
  }


  public void setInterrupt(boolean newValue) {
    // Acts only when the flag is true and started is false; otherwise nothing changes.
    if (newValue && !started) interruptWaiters();
  }


  public void setGuiAvailable(boolean newValue) throws ServiceException {
    synchronized (lock) {
      guiAvailable = newValue;
    }
  }


  public boolean isGuiAvailable() {
    return guiAvailable;
  }


  /**
   * Activity always restarts the idle clock. It also restarts the timeout window unless the
   * timeout is absolute or no window is running, so a non-absolute timeout counts from the last
   * activity.
   */
  public void resetIdleTimer(int seconds) {
    updateIdleTime();
    if (!absoluteTimeout && timeoutStart != 0L) updateStartTime();
  }


  public void sleepBriefly() throws ServiceException {
    waitFor(50);
  }


  void waitForTimeout() throws ServiceException {
    // Asks for the time left until timeoutStart plus value times multiplier. With start 10000,
    // value 30 and multiplier 1000 the deadline is 40000: at 39990 it waits 10 ms, and at 40001
    // the -1 makes waitFor throw. With no window running it asks for 100 ms, which waitFor cuts to
    // 20.
    waitFor(timeoutStart == 0L ? 100 : (int)(timeoutStart + absoluteTimeoutValue * timeoutMultiplier - System.currentTimeMillis()));
  }


  // Waits at most 20 ms at a time so pending errors and GUI events are checked often.
  void waitFor(int timeout) throws ServiceException {
    synchronized (lock) {
      // A negative time left means the deadline has passed, reported with code 201.
      if (timeout < 0) throw new ServiceException(201, "Timeout.");
      throwPendingError();
      // While a GUI is available, DefaultSettings.applySettings runs on every wait with lock held.
      if (guiAvailable) DefaultSettings.applySettings(this);
      // A timeout of 0 skips the wait and only checks for errors.
      if (timeout > 0) ThreadUtils.waitOn(lock, (timeout > 20) ? 20 : timeout);
      // A second check after the wait makes an error set while waiting, such as an interrupt,
      // surface as soon as the wait ends.
      throwPendingError();
    }
  }


  void openRecordFile() {
    // Closes any earlier file first. The file is opened for appending, so earlier transcripts in
    // it are kept. The memory buffer is emptied so it holds only this session. A failed open
    // becomes code 303.
    this.closeRecordFile();
    if (recordFile.length() > 0) {
      try {
        recordStream = new FileOutputStream(recordFile, true);
      } catch (IOException e) {
        throw new ServiceException(303, "Error opening file to record.");
      }
    }
    if (recorder != null) {
      recorder.reset();
    }
  }


  void closeRecordFile() {
    // Errors on close are ignored; the stream is set to null either way, so writeRecord stops
    // using it.
    if (recordStream != null) {
      try {
        recordStream.close();
      } catch (IOException x) {
      } finally {
        recordStream = null;
      }
    }
  }


  /**
   * Writes the same bytes to both targets when both are active. A failed file write raises code
   * 304 before the bytes are added to the memory copy.
   */
  void writeRecord(byte[] input) {
    if (recordStream != null) {
      try {
        recordStream.write(input);
      } catch (IOException e) {
        throw new ServiceException(304, "Error writing recorded data to file.");
      }
    }
    if (recorder != null) {
      recorder.append(input);
    }
  }


  void recordCommand(int type, byte[] str) {
    recordCommandRange(type, str, 0, str.length);
  }


  void recordCommandRange(int type, byte[] str, int pos, int len) {
    recordCommandWithSuffix(type, str, pos, len, "");
  }


  void recordCommandWithSuffix(int type, byte[] str, int pos, int len, String suffix) {
    // Writes nothing unless a file or buffer is active and there is data or a suffix. Client bytes
    // "login:" give CRLF, expect -exact "login:", CRLF. Server bytes give a send -nonewline line
    // the same way. INFO_TYPE and any other type write nothing.
    if ((recordStream != null || recorder != null) && (len > 0 || suffix.length() > 0)) {
      switch (type) {
        case CLIENT_TYPE:
          writeRecord(StringHelper.getBytes("\r\nexpect -exact \""));
          recordEscaped(StringHelper.subArray(str, pos, len));
          recordEscaped(StringHelper.encodeText(suffix));
          writeRecord(StringHelper.getBytes("\"\r\n"));
          break;
        case SERVER_TYPE:
          writeRecord(StringHelper.getBytes("\r\nsend -nonewline \""));
          recordEscaped(StringHelper.subArray(str, pos, len));
          recordEscaped(StringHelper.encodeText(suffix));
          writeRecord(StringHelper.getBytes("\"\r\n"));
          break;
        case INFO_TYPE:
          break;
      }
    }
  }


  // Writes bytes in expect-script form: special characters get a backslash,
  // bytes outside the printable range are written as octal escapes.
  void recordEscaped(byte[] s) {
    byte[] singleChar = new byte[1];
    for (int n = 0; n < s.length; n++) {
      char c = (char)s[n];
      // A negative byte cast to char lands above 'z', so it takes the octal branch. Space through
      // 'z', CR and LF are copied as they are, and the listed specials get a backslash, so $
      // becomes \$. Any other byte is written in octal, so ESC (27) becomes \033.
      if (c == '\n' || c == '\r' || (c >= ' ' && c <= 'z')) {
        if (c == '\\' ||
            c == '$' ||
            c == '"' ||
            c == '{' ||
            c == '}' ||
            c == '[' ||
            c == ']') {
          writeRecord(StringHelper.getBytes("\\"));
        }
        singleChar[0] = s[n];
        writeRecord(singleChar);
      }
      else {
        // Negative bytes keep three octal digits because each digit is masked to its width, e.g.
        // byte 0xFF gives \377.
        int c1 = s[n] >> 6 & 3;
        int c2 = s[n] >> 3 & 7;
        int c3 = s[n] & 7;
        writeRecord(StringHelper.getBytes("\\" + c1 + c2 + c3));
      }
    }
  }

}
