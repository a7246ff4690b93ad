package LanneTro;

/**
 * A SHA-3 digest; the sponge is BaseSettings'. Subclasses set outputBits and rate, then call
 * applyDefaults or initialize.
 */
public class BaseExtendedSettings extends BaseSettings
{
	public void applyDefaults() throws ProcessingException { init(); }
}
