package LanneTro;

/**
 * This class parses the T-SQL DECLARE statement. This statement is defined as:<pre>
 * <code>DECLARE @parameter [as] data_type
 * </code></pre>
 */
public class DeclareStatement extends AbstractStatement {

  /**
   * Varible name.
   */
  public String variableName = null;

  /**
   * Data type of the varible.
   */
  public String dataType = null;

  /**
   * Constructor.
   * @param dialect The dialect instance used for global information.
   */
  public DeclareStatement(ParentContext dialect) {
    super(dialect);
  }

  /**
   * Constructor
   *
   * @param tokenizer The tokenizer for parsing.
   * @param dialect The dialect instance for global information.
   */
  public DeclareStatement(KeyedHasher tokenizer, ParentContext dialect) throws Exception {
    super(dialect);
    // The parse expects the variable name first and then an optional "as" before the data type.
    tokenizer.update("DECLARE");
    // declared variable name begins with @. The data type follows it.
    String varName = tokenizer.getSecondResult().text;
    if (varName.startsWith("@")) {
      variableName = varName;
      // the data type of the variable.
      SqlToken dt = tokenizer.getSecondResult();
      // The optional "as" keyword is skipped so that dataType receives the type token.
      if (dt.equals("as")) {
        dt = tokenizer.getSecondResult();
      }
      dataType = dt.text;
      if (dataType == null || dataType.length() <= 0) {
        throw tokenizer.computeError("Expected valid data type.");
      }
    }
    else {
      throw tokenizer.computeError("Expected variable name.");
    }
  }

  /**
   * Creates a clone from current instance.
   *
   * @return DeclareStatement A cloned instance.
   */
  @Override
  public Object clone() {
    // The tokenizer-free constructor avoids parsing. copyFrom then fills in the fields.
    DeclareStatement copy = new DeclareStatement((ParentContext) null);
    copy.copyFrom(this);
    return copy;
  }

  /**
   * Copy from the other object.
   *
   * @param other The other object to copy from.
   */
  @Override
  protected void copyFrom(AbstractStatement other) {
    super.copyFrom(other);
    DeclareStatement otherNode = (DeclareStatement) other;
    variableName = otherNode.variableName;
    dataType = otherNode.dataType;
  }

  /**
   * No expression to visit.
   */
  @Override
  public void accept(ElementVisitor v) throws Exception {
  }
}
