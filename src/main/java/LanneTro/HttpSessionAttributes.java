/*
 * Exposes the attributes of a servlet HTTP session as string keys and values. Values are stored as
 * given and read back through toString, so a missing attribute reads as null.
 */
package LanneTro;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

class HttpSessionAttributes
	implements PropertyStore2
{
	private HttpSession session;
	
	public HttpSessionAttributes(HttpSession session) {
		this.session = session;
	}
	
	@Override
	public String[] listKeys() {
		// Two passes over the names: the first only counts them to size the array, and the second
		// fills it.
		Enumeration names = session.getAttributeNames();
		int count = 0;
		while (names.hasMoreElements()) {
			names.nextElement();
			count++;
		}
		Enumeration iter = session.getAttributeNames();
		String[] rc = new String[count];
		
		count = 0;
		while (iter.hasMoreElements()) {
			rc[count++] = (String)iter.nextElement();
		}
		return rc;
	}

	@Override
	public String getValue(String key) {
		Object tmp = session.getAttribute(key);
		return (tmp != null) ? tmp.toString() : null;
	}

	@Override
	public void setValue(String key, String v) {
		session.setAttribute(key, v);
	}
}
