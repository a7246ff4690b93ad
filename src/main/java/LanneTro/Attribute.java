/*
 * Models a named attribute with an optional namespace prefix, a kind and a string value. It
 * compares equal to a qualified or bare name string through matches, or to another Attribute by
 * kind and name, and toString renders it as prefix:name="value".
 */
package LanneTro;

public class Attribute extends CertificateBase 
	{
	String name;
	String kind;	
	String prefix;
	String value;
	
	public Attribute(final String name, final String kind, final String prefix, final String value)
		{
		super();

		this.name = name;
		this.kind = kind;
		this.prefix = prefix;
		this.value = value;
		}
	
	public Attribute() 
		{
		super();
		
		this.name = "";
		this.kind = "";		
		this.prefix = "";
		this.value = "";		
		}
	
	public String getName()
		{
		return this.name;
		}
	
	public void setKind(final String kind) 
		{
		this.kind = kind;
		}
	
	public String getPrefix() 
		{
		return this.prefix;
		}
	
	public String getValue() 
		{
		return this.value;
		}
   
	/**
	 * A colon at index 1 or later marks fullName as qualified, so it must equal prefix + ":" +
	 * name; otherwise only the bare name is compared. For example, "x:id" matches prefix x with
	 * name id, while "id" matches name id whatever the prefix.
	 */
	public boolean matches(final String fullName) 
		{
        if (fullName.indexOf(":") > 0)
            return fullName.equals(this.prefix + ":" + this.name);
        else
            return fullName.equals(this.name);
        }
    	
	/**
	 * equals accepts a String as well as an Attribute and compares only kind and name, and
	 * hashCode is based on those fields.
	 */
	@Override
	public boolean equals (final Object other) 
		{
		if (other instanceof String)
			{
			return this.matches((String) other);
			}

		if (other instanceof Attribute)
			{
			final Attribute attr2 = (Attribute) other;
			return (this.kind.equals(attr2.kind) && this.name.equals(attr2.name));
			}
		
		return super.equals(other);
		}

	@Override
	public int hashCode ()
		{
		return java.util.Objects.hash (kind, name);
		}

	@Override
	public String toString()
		{
		final StringBuffer value = new StringBuffer ();
	
		if (this.prefix.length () > 0)
			value.append (this.prefix + ":");

		// Single quotes are used when the value holds a double quote after its first character,
		// e.g. value a"b gives name='a"b'; otherwise double quotes are used.
		final int quote = this.value.indexOf ("\"") > 0 ? '\'' : '"';

		value.append (this.name + "=" + ((char)quote) + this.value + ((char)quote));

		return value.toString();
		}	
  
	@Override
	public Object clone () throws CloneNotSupportedException 
		{
		return super.clone ();
		}	
	  
	}
