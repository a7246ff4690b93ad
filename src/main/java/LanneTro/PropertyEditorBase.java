package LanneTro;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.Vector;

/**
 * Base property editor that keeps one value and notifies listeners of every change; the event
 * source is this editor unless a source object is given.
 */
public class PropertyEditorBase implements PropertyEditor {
    protected Object value = null;
    protected Object source = null;
    protected Vector listeners = null;
    private boolean valueFixed = false;


    protected PropertyEditorBase() {
        this(false);
    }

    /**
     * When valueFixed is true, setValue keeps the stored value but still fires a change event.
     */
    protected PropertyEditorBase(boolean valueFixed) {
        this.source = this;
        this.valueFixed = valueFixed;
    }

    /**
     * The source becomes the source of every fired event, so it must not be null; valueFixed stays
     * false here.
     */
    protected PropertyEditorBase(Object source) {
        if (source == null) {
            throw new NullPointerException();
        }
        this.source = source;
    }

    /**
     * Allows the setting of a value to the editor.
     *
     * @param value The value.
     */
    @Override
    public void setValue(Object value) {
        // A fixed editor ignores the new value, yet listeners are still told of a change.
        if (! valueFixed) {
            this.value = value;
        }
        firePropertyChange();
    }

    /**
     * Gets the value of the editor.
     *
     * @return The value.
     */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Indicates if the editor is paintable.
     *
     * @return TRUE if it can be painted on the screen.
     */
    @Override
    public boolean isPaintable() {
        return false;
    }

    /**
     * Implementation for the paintValue method.
     *
     * @param g Graphics device to paint the image.
     * @param r Region to paint the property value.
     */
    @Override
    public void paintValue(Graphics g, Rectangle r) {

    }

    /**
     * Gets the Java initialization string for the value.
     *
     * @return Java initialization string.
     */
    @Override
    public String getJavaInitializationString() {
        // Only a null value gives the bare word null; any other value is quoted text with no
        // escaping of quotes inside it.
        return value == null ? "null" : "\"" + getAsText() + "\"";
    }

    /**
     * Gets the text representation of the value.
     *
     * @return Text representation of the value.
     */
    @Override
    public String getAsText() {
        Object o = getValue();

        if (o == null) {
            return "";
        }
        else if (o instanceof String) {
            return (String) o;
        }
        else {
            return o.toString();
        }
    }

    /**
     * Sets the text into the property, or throws exception in the case
     * this is invalid text.
     *
     * @param s Text representation of the value.
     */
    @Override
    public void setAsText(String s) throws IllegalArgumentException {
        // Text is accepted only while the value is null or a String; any other type rejects all
        // text, since this base class cannot convert it.
        if (value == null || value instanceof String) {
            setValue(s);
        }
        else {
            throw new IllegalArgumentException(s);
        }
    }

    /**
     * Gets the tags for the value; none by default.
     *
     * @return The tags.
     */
    @Override
    public String[] getTags() {
        return null;
    }

    /**
     * Gets a visual component to represent the property. Can return null.
     *
     * @return The editor.
     */
    @Override
    public Component getCustomEditor() {
        return null;
    }

    /**
     * Indicates if this editor has a custom editor.
     *
     * @return TRUE if a custom editor is provided.
     */
    @Override
    public boolean supportsCustomEditor() {
        return false;
    }

    /**
     * Adds a property change listener.
     *
     * @param l The listener.
     */
    @Override
    synchronized public void addPropertyChangeListener(PropertyChangeListener l) {
        // The listener list is created lazily, so it stays null until the first add.
        if (listeners == null) {
            listeners = new Vector();
        }
        // Duplicates are kept, and a listener added twice is notified twice.
        listeners.addElement(l);
    }

    /**
     * Removes a property change listener.
     *
     * @param l The listener.
     */
    @Override
    synchronized public void removePropertyChangeListener(PropertyChangeListener l) {
        if (listeners == null) {
            return;
        }
        listeners.removeElement(l);
    }

    /**
     * Fires a property change event on this editor.
     *
     */
    public void firePropertyChange() {
        // Null property name and values tell listeners that something changed without saying what.
        firePropertyChange(new PropertyChangeEvent(source, null, null, null));
    }

    /**
     * Fires a property change event on this editor.
     *
     */
    public void firePropertyChange(PropertyChangeEvent e) {
        Vector vListeners = null;

        // The list is copied under the lock so listeners can add or remove themselves while being
        // notified, and no lock is held during their callbacks.
        synchronized (this) {
            if (listeners == null) {
                return;
            }
            vListeners = (Vector) listeners.clone();
        }
        for (int i = 0; i < vListeners.size(); i++) {
            PropertyChangeListener target = (PropertyChangeListener) vListeners.elementAt(i);
            notifyListener(target, e);
        }
    }

    public void notifyListener(PropertyChangeListener l, PropertyChangeEvent e) {
        // Null entries, which addElement accepts, are skipped here.
        if (l != null) {
            l.propertyChange(e);
        }
    }
}
