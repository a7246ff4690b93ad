package GardeZa;

public class DefaultSession extends BaseSession {
    public DefaultSession() {
        this(null);
    }

    /**
     * A null sender is passed to the base class as is.
     */
    public DefaultSession(JsonEventListener sender) {
        super(sender);
    }

    /**
     * The value is set before reset runs.
     */
    public void setAndReset(String value) {
        setValue(value);
        reset();
    }
}
