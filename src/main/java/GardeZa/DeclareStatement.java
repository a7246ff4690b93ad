package GardeZa;

/**
 * This class parses the DECLARE statement. This statement is defined as:<pre>
 * <code>DECLARE @parameter [as] data_type
 * </code></pre>
 *
 */
public class DeclareStatement extends AbstractFieldNode {
  /**
   * Constructor.
   * @param qt The translator instance used for global information.
   */
  public DeclareStatement(SqlTranslator qt) {
	super(qt);
  }

  /**
   * Constructor
   *
   * @param t00 The Tokenizer instance for parsing.
   * @param qt The translator instance for global information.
   */
  public DeclareStatement(SqlTokenizer t00, SqlTranslator qt) throws Exception {
    super(qt);
    // The parse expects the variable name first and then an optional "as" before the data type.
    t00.setFormat("DECLARE");

    // declared variable name begins with @. The data type follows it.
    String varName = t00.fetchPrevious().text;
    if (varName.startsWith("@")) {
      variableName = varName;

      // the data type of the variable.
      Token dt = t00.fetchPrevious();
      // The optional "as" keyword is skipped so that dataType receives the type token.
      if (dt.equals("as")) {
        dt = t00.fetchPrevious();
      }
      dataType = dt.text;
      if (dataType == null || dataType.length() <= 0) {
        // A missing type is reported through createError. Whether parsing stops depends on that
        // call.
        t00.createError("Expected valid data type.");
      }
    }
    else {
      t00.createError("Expected variable name.");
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
    DeclareStatement copy = new DeclareStatement(null);
    copy.copyFrom(this);
    return copy;
  }

  /**
   * Copy from the other object.
   *
   * @param other The other object to copy from.
   */
  @Override
  protected void copyFrom(AbstractFieldNode other) {
    super.copyFrom(other);
    // The cast requires other to be a DeclareStatement and throws ClassCastException otherwise.
    DeclareStatement otherNode = (DeclareStatement) other;
    variableName = otherNode.variableName;
    dataType = otherNode.dataType;
  }

  /**
   * Visits expression by visitor.
   *
   * @param v The visitor used.
   * @exception Exception Exceptions raised during processing.
   */
  @Override
  public void visit(ExpressionVisitor v) throws Exception {
	// no expression to visit.
  }

  /**
   * Varible name.
   */
  public String variableName = null;
  /**
   * Data type of the varible.
   */
  public String dataType = null;
}
