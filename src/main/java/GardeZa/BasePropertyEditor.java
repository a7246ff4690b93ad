package GardeZa;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.Vector;

/**
 * This is a support class to help build property editors.
 */
public class BasePropertyEditor implements PropertyEditor {

    /** value */
    protected Object value = null;

    /** event source */
    protected Object source = null;

    /** property change listeners */
    protected Vector listeners = null;

    /** when set, setValue keeps the current value */
    private boolean readOnly = false;


    /**
     * Create new editor.
     */
    protected BasePropertyEditor() {
        // Uses the editor itself as event source, in writable mode.
        this(false);
    }

    /**
     * Create new editor.
     */
    protected BasePropertyEditor(boolean isReadOnly) {
        this.source = this;
        this.readOnly = isReadOnly;
    }


    /**
     * Create new editor with given source.
     */
    protected BasePropertyEditor(Object source) {
        // This constructor leaves readOnly false.
        if (source == null) {
            throw new NullPointerException();
        }
        this.source = source;
    }


    /**
     * Sets the value unless the editor is read only, then fires a property change.
     */
    @Override
    public void setValue(Object value) {
        // A read-only editor keeps its value but still fires a change event, so listeners hear of
        // every call.
        if (!this.readOnly) {
            this.value = value;
        }
        this.firePropertyChange();
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public boolean isPaintable() {
        return false;
    }

    @Override
    public void paintValue(Graphics gfx, Rectangle box) {}

    @Override
    public String getJavaInitializationString() {
        // Gives the text form in quotes with no escaping, so embedded quotes in the value pass
        // through as they are.
        return this.value == null ?
            "null" : // NOI18N
            "\"" + getAsText() + "\""; // NOI18N
    }

    @Override
    public String getAsText() {
        Object value = this.getValue();
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String)value;
        }
        return value.toString();
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // Only text or null values take text; any other value type throws, and the message is the
        // rejected text.
        if (this.value != null && !(this.value instanceof String)) {
            throw new IllegalArgumentException(text);
        }
        this.setValue(text);
    }

    @Override
    public String[] getTags() {
        return null;
    }

    @Override
    public Component getCustomEditor() {
        return null;
    }

    @Override
    public boolean supportsCustomEditor() {
        return false;
    }

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }
        this.listeners.addElement(listener);
    }

    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (this.listeners == null) {
            return;
        }
        this.listeners.removeElement(listener);
    }

    /**
     * Send property change event.
     */
    public void firePropertyChange() {
        // Event with no property name and no old or new values, meaning the value may have changed
        // in any way.
        this.firePropertyChange(new PropertyChangeEvent(this.source, null, null, null));
    }

    /**
     * Send specified property change event.
     */
    public void firePropertyChange(PropertyChangeEvent evt) {
        Vector targets;
        synchronized (this) {
            if (this.listeners == null) {
                return;
            }
            // Listeners are called on a copy outside the lock, so they may add or remove listeners
            // while the event is sent.
            targets = (Vector)this.listeners.clone();
        }
        for (int i = 0; i < targets.size(); i++) {
            PropertyChangeListener target = (PropertyChangeListener)targets.elementAt(i);
            this.notifyListener(target, evt);
        }
    }

    /**
     * Notify listener of specified property change event.
     * This implementation calls the listener directly on the current thread.
     */
    public void notifyListener(PropertyChangeListener listener, PropertyChangeEvent evt) {
        if (listener != null) {
            listener.propertyChange(evt);
        }
    }

}
