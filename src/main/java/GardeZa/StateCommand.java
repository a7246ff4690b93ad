/*
 * A named command that holds a state, a numeric value and text; dispose closes it and unregisters
 * it from the default connection factory unless it is already closed.
 */
package GardeZa;

public class StateCommand extends Command implements TraceSink {

    private int state = 0;
    private long value = 0L;
    private String text = null;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_CLOSED = 2;

    public StateCommand(String name) {
        super(name);
    }

    @Override
    public Handler2 createCommand() {
        return new StatementFactory3();
    }

    public int getState() {
        return this.state;
    }

    public long getValue() {
        return this.value;
    }

    public String getText() {
        return this.text;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void dispose() throws ApiException2 {
        // State 2 (STATE_CLOSED) makes a repeated dispose do nothing; close sets it before calling
        // super.close, so the check holds even if super.close throws.
        if (this.state != 2) {
            this.close();

            try {
                if (PooledConnectionFactory.defaultFactory != null) {
                    PooledConnectionFactory.defaultFactory.unregister(this);
                }
            } catch (Exception e) {
                // Any unregistration failure is rethrown as ApiException2 carrying the original
                // message.
                throw new ApiException2("CoreException", StringUtil.exceptionMessage(e));
            }
        }
    }

    @Override
    public void close() throws ApiException2 {
        this.state = 2;
        super.close();
    }
}
