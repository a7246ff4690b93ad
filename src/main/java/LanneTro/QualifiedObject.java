/*
 * Base for named, optionally aliased objects that may be qualified by a schema identifier. Here
 * getSchema and getParent return null, so the schema-based getters (table, identifier, qualifier)
 * yield null and getTypeInfo yields the null type unless a subclass overrides them. Visiting goes
 * accept, then process, then visitor.visit(this).
 */
package LanneTro;

public abstract class QualifiedObject extends AbstractValue implements ResultProcessor {
	private final String name;
	private final String alias;
	private SessionConfig info;

	protected QualifiedObject(String name, String alias) {
		this.name =name;
		this.alias=alias;	
	}
	public String getName(){
		return name;
  }
	public String getAlias(){
		return alias;
	}

	public String getLabel() { return getAlias(); }
	public SqlIdentifier getSchema(){
		return null;
	}
	/**
	 * For a column, the table it is qualified with.
	 */
	public SqlIdentifier getTable() { return getSchema(); }

	public SqlIdentifier getIdentifier() { return getSchema(); }

	public String getQualifier() { return getSchemaName(); }

	/**
	 * An empty alias counts as no alias.
	 */
	public boolean hasAlias() {
		return getAlias() != null && getAlias().length() > 0;
	}

	public void accept(ElementVisitor visitor) throws Exception { process(visitor); }

	public String getSchemaName(){
      SqlIdentifier schema =getSchema();
      if(schema!=null){
    	  return schema.getColumn();
      }
	  return null;
	}
	/**
	 * Joins the schema's qualified name and the name with a dot, using the alias when name is
	 * null: schema "s" and name "t" give "s.t"; no schema gives "t"; with neither name nor alias
	 * the result is "" or the schema followed by a dot.
	 */
	public String getQualifiedName(){

	   StringBuffer result = new StringBuffer();
       SqlIdentifier schema =getSchema();
 	   if(schema!=null){
 	     result.append(schema.getQualifiedName());
 	   }
 	   if(result.length()> 0){
       result.append(".");	 		   
 	   }		   
	   if (getName() != null) {
       result.append(getName());
	   } else if (getAlias() != null)
       result.append(getAlias());
	   return result.toString();

	}
    public abstract boolean matchesName(String name);
    
    public AbstractValue getParent() {
    	  return  null;
    }
	//temporary: if the object is a temporary view or table. 
    public boolean isTemporary(){

  	  return false;
    	
    }
    public boolean isVisible(){
    	return true;   	
    }
    // Type of the parent object, or the null type when there is no parent.
    public ColumnValue getTypeInfo() throws Exception{

    	AbstractValue parent=getParent();
    	if(parent !=null){
    		return parent.getType();
    	}else{
    		return ColumnValue.getNull();  
    	}	
    }
    public AbstractValue getSourceObject(){  	
    	return null;  	
    }
	/**
	 * True only when name and alias are both non-null and differ, so an alias equal to the name is
	 * not distinct.
	 */
	public boolean hasDistinctAlias() {
		boolean result = false;

		if ((getName() == null) || (getAlias() == null)) {
			result = false;
		} else {
			if (getName().equals(getAlias())) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public SessionConfig getInfo() {
		return info;
	}

	public void setInfo(SessionConfig info) {
		this.info = info;
	}

	public SessionConfig getTarget() { return getInfo(); }

	@Override
	public void process(ElementVisitor visitor)throws Exception {
		visitor.visit(this);
	}
	@Override
	protected void copyFrom(AbstractValue other) {
	  // Only info is copied, since name and alias are final; other must be a QualifiedObject or
	  // the cast throws ClassCastException.
	  QualifiedObject aOther = (QualifiedObject) other;
	  info = aOther.info;
	}
}
