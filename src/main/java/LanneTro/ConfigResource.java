/*
 * Public subtype of TarEntry whose four constructors pass their arguments straight to the matching
 * superclass constructor.
 */
package LanneTro;

import java.io.InputStream;

public class ConfigResource extends TarEntry
{
	public ConfigResource()
	{
		super();
	}

	public ConfigResource(String name)
	{
		super(name);
	}

	public ConfigResource(String name, String content)
	{
		super(name, content);
	}

	public ConfigResource(String name, InputStream decrypted)
	{
		super(name, decrypted);
	}
}
