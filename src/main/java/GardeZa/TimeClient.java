/*
 * Fetches the current time from a time server over one of two protocols and exposes it as GMT and
 * local strings. requestTime or requestDaytime marks the client busy and sends a request built
 * from mode to the configured server and port. It then waits on the shared lock until
 * handleReceived decodes a reply into gmtTime. The action field and both result strings are shared
 * between the requesting thread and the receive callback. reset and close return them to their
 * starting values.
 */
package GardeZa;

import java.text.DecimalFormat;
import java.util.Date;

public class TimeClient extends NetworkClient {
  /**
   * In mode 0 the client sends a text request and reads seconds at offset 0. In mode 1 it sends a
   * 48-byte packet and reads bytes 40 to 47.
   */
  protected int mode;
  /**
   * action is 0 when idle and nonzero while a request runs. timeout is passed to setRemotePort
   * before each send.
   */
  private int action, timeout;
  private String gmtTime, rawTime, server;
  private boolean returnSecondsFraction;
  private TimeListener timeListener;


  public TimeClient(Object listener, Object notifier) {
    super(listener, notifier);
    mode = 0;
    action = 0;
    gmtTime = rawTime = "";
    timeout = 37;
    server = "clock.nist.gov";
    returnSecondsFraction = false;
    timeListener = null;
    // Errors reach the listener only when it implements TimeListener; otherwise notifyError drops
    // them.
    if (listener instanceof TimeListener) {
      timeListener = (TimeListener)listener;
    }
    resetState();
  }

  @Override
  public void reset() {
    resetState();
  }

  /**
   * Restores the constructor's defaults but keeps timeListener. Because mode returns to 0, a
   * protocol chosen with setProtocol must be set again after a reset.
   */
  private void resetState() {
    mode = 0;
    action = 0;
    gmtTime = rawTime = "";
    timeout = 37;
    server = "clock.nist.gov";
    returnSecondsFraction = false;
  }

  public void requestTime() throws ProtocolException {
    // The action number only marks the client busy. The bytes sent depend on mode, not on whether
    // 1 or 2 was passed.
    startAction(2);
  }

  public void requestDaytime() throws ProtocolException {
    startAction(1);
  }

  @Override
  protected String handleOption(ConfigLine optionrequest)
    throws ProtocolException {
    if(optionrequest.nameMatches("ReturnSecondsFraction")) {
      // A bare option is a query answered with the current flag as text. An option with a value
      // sets the flag and answers with an empty string.
      if(optionrequest.isBare()) {
        return "" + returnSecondsFraction;
      }
      else {
        returnSecondsFraction = optionrequest.getBooleanValue();
        return "";
      }
    }
    else {
      return super.handleOption(optionrequest);
    }
  }

  @Override
  void clearResults() {
    rawTime = gmtTime = "";
    super.clearResults();
  }

  @Override
  void close() {
    synchronized(lock) {
      super.close();
      rawTime = gmtTime = "";
      MapUtil.notifyAll(lock);
    }
  }

  public boolean isIdle() {
    return action == 0;
  }

  public void startAction(int action)
    throws ProtocolException {
    performAction(action);
  }

  private void performAction(int action)
    throws ProtocolException {
    // Action 0 means cancel: the connection is closed and no request is sent.
    if(action == 0) {
      close();
      return;
    }
    synchronized(lock) {
      // Checking and setting action in one synchronized block lets only one request run at a time.
      // A second caller gets error 1000.
      if(this.action != 0) {
        throw new ProtocolException(1000, "Control is busy performing current action.");
      }
      clearResults();
      this.action = action;
    }
    // The timeout value chosen by setProtocol (37 for mode 0, 123 for mode 1) is what is used as
    // the remote port.
    setRemotePort(timeout);
    setRemoteHost(server);
    ByteArrayBuilder bytearraybuilder = new ByteArrayBuilder();
    try {
      if(mode == 1) {
        // NTP client request: version 3, mode 3, rest of the 48-byte header zeroed
        bytearraybuilder.append((byte) 27);
        for(int j = 1; j < 48; j++) {
          bytearraybuilder.append((byte) 0);
        }
      }
      else {
        bytearraybuilder.appendBytes(StringUtil4.toBytes("time?"));
      }
      setListening(true);
      send(bytearraybuilder.toByteArray());
      synchronized(lock) {
        // A wake-up alone does not end the wait. Only a non-empty gmtTime, set by handleReceived,
        // does.
        while (gmtTime.length() == 0) {
          waitForEvent();
        }
      }
    }

    finally {
      // Runs even when send or the wait throws, so the client becomes idle again and stops
      // listening.
      this.action = 0;
      setListening(false);
    }
  }

  public String getRawTime() {
    return rawTime;
  }

  public String getGmtTime() {
    return gmtTime;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout)
    throws ProtocolException {
    this.timeout = timeout;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server)
    throws ProtocolException {
    this.server = server;
  }

  public int getProtocol() {
    return mode;
  }

  public void setProtocol(int protocol)
    throws ProtocolException {
    // Any value other than 0 or 1 raises error 202 and leaves mode and timeout unchanged.
    if(protocol < 0 || protocol > 1) {
      throw new ProtocolException(202, "Invalid Protocol.");
    }
    mode = protocol;
    if(protocol == 1) {
      setTimeout(123);
    }
    else {
      setTimeout(37);
    }
  }

  @Override
  public void notifyError(int code, String message) {
    if(timeListener != null) {
      timeListener.onError(code, message);
    }

  }

  @Override
  public void handleReceived(byte data[], String host, int port) {
    try {
      // A failure to stop listening is ignored, so the reply is still decoded.
      setListening(false);
    }
    catch(ProtocolException protocolexception) {
    }
    int secondsOffset = 0;
    int fractionOffset = -1;
    if(mode == 1) {
      secondsOffset = 40;
      fractionOffset = 44;
    }
    // Masking keeps the 32-bit value unsigned. For example, 2208988800 seconds gives 0
    // milliseconds since 1970.
    long seconds = 0xffffffffL & (long) StringUtil4.readInt(data, secondsOffset, 4);
    long fraction = 0L;
    // In mode 0 fractionOffset is -1, so fraction stays 0. In mode 1 a raw 2147483648 is 0.5;
    // adding 0.00005 and multiplying by 10000 truncates to 5000.
    if(fractionOffset > 0 && data.length >= fractionOffset + 4) {
      // fraction of a second as four rounded decimal digits
      fraction = (long) (((0xffffffffL & (long) StringUtil4.readInt(data, fractionOffset, 4)) /
        4.294967296E09 + 0.00005D) * 10000D);
    }
    // seconds since 1900 converted to milliseconds since 1970
    Date date = new Date(seconds * 1000L - 2208988800000L);
    gmtTime = date.toGMTString();
    rawTime = date.toString();
    if(returnSecondsFraction) {
      // Drops the trailing " GMT" from toGMTString and re-adds it after the fraction, so 5000
      // gives "... 00:00:00.5000 GMT".
      gmtTime = gmtTime.substring(0, gmtTime.length() - 4);
      DecimalFormat decimalformat = new DecimalFormat("0000");
      gmtTime = gmtTime + "." + decimalformat.format(new Long(fraction)) + " GMT";
    }
  }

}
