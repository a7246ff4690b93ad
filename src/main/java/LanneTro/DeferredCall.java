/*
 * Stores one pending call to a CallTarget and runs it later. A schedule method records the
 * arguments and an action code from 1 to 4. invoke dispatches on that code and then notifies the
 * constructor's argument.
 */
package LanneTro;

/**
 * Holds one pending call to a CallTarget until invoke() runs it.
 */
class DeferredCall {
  private CallTarget owner = null;
  private Object argument = null;
  private int action = 0;
  private int index = 0;
  private String name = "";
  private String value = "";
  private boolean flag = false;
  private long longArg = 0L;
  private long offset = 0L;
  private byte[] data = EmptyBytes2.EMPTY_BYTES;
  private String text = "";

  DeferredCall(CallTarget connection, Object arg) {
    owner = connection;
    argument = arg;
  }

  void invoke() {
    // The code is cleared before dispatch, so isEmpty is true afterwards and a second invoke makes
    // no call; notifyAll still runs even when nothing was pending.
    int localAction = action;
    action = 0;
    switch (localAction) {
      case 1:
        owner.e(index);
        break;
      case 2:
        owner.a(name, value, flag, longArg,
                          text);
        break;
      case 3:
        owner.a(index, offset, data);
        break;
      case 4:
        owner.f(index);
        break;
    }
    NetworkUtils.notifyAll(argument);
  }

  boolean isEmpty() {
    return action == 0;
  }

  /**
   * Scheduling again replaces any pending call, because there is room for only one.
   */
  void scheduleIndexCall(int index) {
    this.index = index;
    action = 1;
  }

  void scheduleTextCall(String name, String value, boolean flag,
                         long longArg, String text) {
    this.name = name;
    this.value = value;
    this.flag = flag;
    this.longArg = longArg;
    this.text = text;
    action = 2;
  }

  void scheduleDataCall(int index, long offset, byte[] data) {
    this.index = index;
    this.offset = offset;
    this.data = data;
    action = 3;
  }

  void scheduleOtherIndexCall(int index) {
    this.index = index;
    action = 4;
  }

}
