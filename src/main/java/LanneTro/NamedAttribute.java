/*
 * Holds a name, namespace, prefix and value for one attribute, and compares it either with a tag
 * string or with another attribute. matches and equals(String) compare against the qualified or
 * the plain name. Equality between two attributes uses namespace and name only, which hashCode
 * matches.
 */
package LanneTro;

/**
 Holds a SGML attribute
 */
public class NamedAttribute extends CertificateBase implements Attribute4 {
		
		String name;
		
		String namespace;
		String prefix;

		String value;
		
		public NamedAttribute(String name, String namespace, String prefix, String value) {
			super();
			this.name      = name;
			this.namespace = namespace;
			this.prefix    = prefix;
			this.value     = value;
		}
		
		/**
		 * Uses empty strings, so objects made by this constructor never hand null fields to
		 * toString or equals.
		 */
		public NamedAttribute() {
			name      = "";
			namespace = "";
			prefix    = "";
			value     = "";
		}
		
		public String getName() {
			return name;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getValue() {
			return value;
		}

		//indicates whether a String <tag> argument matches the tag for this SGML Attr  
		public boolean matches(String s) {
			boolean rc; 
			// A colon after the first character selects the prefix:name form. Otherwise the plain
			// name is compared, so ":a" is compared with name as it stands.
			if (s.indexOf(':') > 0) {
				rc = ( s.equals(prefix + ":" + name ) );
			} else {
				rc = ( s.equals(name) );
			}
			return(rc);
		}
		
		public boolean equals(Object obj) {
			if (obj instanceof String) {
				return(matches((String)obj));
			}
			else if (obj instanceof NamedAttribute) {
				NamedAttribute att = (NamedAttribute) obj;
				
				// Prefix and value are ignored, so a:x and b:x in the same namespace are equal.
				return (namespace.equals(att.namespace) && name.equals(att.name));
			}
			return super.equals(obj);
		}
		public int hashCode() {
			return (namespace == null ? 0 : namespace.hashCode()) * 31
					+ (name == null ? 0 : name.hashCode());
		}
		
		public String toString() {
			StringBuffer buf = new StringBuffer();
			
			if (prefix.length() > 0) buf.append(prefix + ":");
			
			// The quote switches to an apostrophe only when a double quote appears after the first
			// character. For the value say "hi", the output is name='say "hi"'.
			int quotechar = (value.indexOf('"') > 0 ? '\'' : '"');
			buf.append(name + "=" + (char)quotechar + value + (char)quotechar );
			
			return buf.toString();				
		}
		
		public Object clone()
			throws CloneNotSupportedException
		{
			NamedAttribute na = (NamedAttribute)super.clone();
			return na;
		}

}
