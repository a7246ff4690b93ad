package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One input, output or attribute of an operation, as read from its info section. The strings stay
 * null until the info sets them, and validate stays -1 while the info does not mention it.
 */
public class ColumnInfo4
{
	public String name = null;
	public String description = null;
	public String defaultValue = null;
	public String source = null;
	public String style = null;
	public String group = null;
	public String dataType = null;
	public String other = null;
	public String alias = null;
	public String properties = null;
	public String columnSize = null;
	public String scale = null;
	public String references = null;
	public boolean required = false;
	public boolean key = false;
	public boolean readOnly = false;
	public boolean normalized = false;
	public boolean nullable = false;
	// 1 for validate="true", 0 for any other value, -1 when not given
	public int validate = -1;
	// the allowed values, or null when none are listed
	public Vector values = null;
	// the options given with a prefix of their own, by name
	public Hashtable otherProperties = new Hashtable();
}
