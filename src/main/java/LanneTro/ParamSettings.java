/*
 * Holds a parameter's name, type and two locales. When unset, the locale falls back to the JVM
 * default and the fallback locale to Locale.US.
 */
package LanneTro;

import java.util.Locale;

public class ParamSettings {
	public static final int MODE_NONE = 0;
	public static final int MODE_STRICT = 2;
	private String name = null;
	private Class type = null;
	private Locale locale;
	private Locale fallbackLocale;

	public String getName () {
		return this.name;
	}

	public void setName (String name) {
		this.name = name;
	}

	public Class getType () {
		return this.type;
	}

	public void setType (Class type) {
		this.type = type;
	}

	public Locale getLocale () {
		// A null locale means "use the JVM default", read anew on each call.
		if (this.locale == null) {
			return Locale.getDefault();
		}
		return this.locale;
	}

	public void setLocale (Locale locale) {
		this.locale = locale;
	}

	public Locale getFallbackLocale () {
		// Locale.US is returned whenever no fallback locale was set.
		if (this.fallbackLocale == null) {
			return Locale.US;
		}
		return this.fallbackLocale;
	}

	public void setFallbackLocale (Locale fallbackLocale) {
		this.fallbackLocale = fallbackLocale;
	}
}
