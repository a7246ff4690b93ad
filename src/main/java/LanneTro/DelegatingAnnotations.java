/*
 * Presents the annotations of a request context's current input through the ODataAnnotations
 * interface. Every overridden method calls target.currentInput() anew, forwards its arguments
 * unchanged, returns that result and lets its exceptions pass through. Because the input is
 * fetched on each call, the wrapper follows whichever input is current at that moment rather than
 * holding one itself.
 */
package LanneTro;

import java.util.HashMap;
import java.util.Vector;

/**
 * Forwards every call to the current input of the wrapped request context.
 */
public class DelegatingAnnotations extends ODataAnnotations
{
    /**
     * Set by the constructor; each forwarded call asks it for the input that is current at that
     * moment.
     */
    private RequestContext target = null;

    String separator = "_";

    public DelegatingAnnotations(RequestContext target)
    {
        super();
        this.target = target;

    }

    @Override
    public void addTag(String tagname, String type)
    {
        // Two calls in a row can reach different inputs if the context's current input changes
        // between them.
        target.currentInput().addTag(tagname, type);
    }

    @Override
    public void addChild(ODataAnnotations child)
    {
        // The child goes to whatever input is current now, not to this wrapper.
        target.currentInput().addChild(child);
    }

    @Override
    public void setValue(String key, String value) throws FunctionException
    {
        target.currentInput().setValue(key, value);
    }

    @Override
    public void removeKey(String key) throws FunctionException
    {
        target.currentInput().removeKey(key);
    }

    @Override
    public void clear()
    {
        target.currentInput().clear();
    }

    @Override
    public ODataAnnotations findChild(String tagname, boolean rootOnly) throws FunctionException
    {
        // The child found is returned as the current input gives it, not wrapped in a
        // DelegatingAnnotations.
        return target.currentInput().findChild(tagname, rootOnly);
    }

    @Override
    public void mergeChild(ODataAnnotations child, boolean clearPaths) throws FunctionException
    {
        target.currentInput().mergeChild(child, clearPaths);
    }

    @Override
    public String getString(String key, boolean checkInput) throws FunctionException
    {
        return target.currentInput().getString(key, checkInput);
    }

    @Override
    public String getStringAt(String key, boolean checkInput, int node) throws FunctionException
    {
        return target.currentInput().getStringAt(key, checkInput, node);
    }

    @Override
    public int getInt(String key, boolean checkInput) throws FunctionException
    {
        return target.currentInput().getInt(key, checkInput);
    }

    @Override
    public Vector getValues(String key, boolean checkInput)
    {
        return target.currentInput().getValues(key, checkInput);
    }

    @Override
    public String findString(String key, boolean checkInput)
    {
        return target.currentInput().findString(key, checkInput);
    }

    @Override
    public Vector getKeys()
    {
        return target.currentInput().getKeys();
    }

    @Override
    public String getParameter(String parameterName)
    {
        return target.currentInput().getParameter(parameterName);
    }

    @Override
    public HashMap toMap()
    {
        // The map is the one the current input returns; this method builds nothing itself.
        return target.currentInput().toMap();
    }

    @Override
    public Vector getNodes(String key, boolean checkInput)
    {
        return target.currentInput().getNodes(key, checkInput);
    }

    @Override
    public void putValue(String key, String value)
    {
        target.currentInput().putValue(key, value);
    }

    @Override
    public boolean hasValue(String key, String value)
    {
        return target.currentInput().hasValue(key, value);
    }

    @Override
    public void addValue(String key, String value) throws FunctionException
    {
        target.currentInput().addValue(key, value);
    }

    @Override
    public void setDefault(String key, String value)
    {
        target.currentInput().setDefault(key, value);
    }

    @Override
    public void setValues(String updateKey, Vector selKey) throws FunctionException
    {
        // Both arguments pass through as given, and any FunctionException comes from the current
        // input.
        target.currentInput().setValues(updateKey, selKey);

    }

    @Override
    public void setParameters(Vector params)
    {
        target.currentInput().setParameters(params);
    }
}
