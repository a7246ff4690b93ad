/*
 * Subclass of TarEntry that passes its four constructors through and adds no state or behaviour.
 */
package LanneTro;

import java.io.InputStream;

public class StreamSource extends TarEntry{
	public StreamSource(){
		super();
	}

	public StreamSource(String name){
		super(name);
	}

	public StreamSource(String name, String linkName){
		super(name, linkName);
	}

	public StreamSource(String name, InputStream data){
		super(name, data);
	}
}
