package LanneTro;

/**
 * A named handler for a statement's right-hand side.
 */
public interface ProcedureCall

{
  public String getName();

  /**
   *  Handles the statement.
   *
   *  @param rhsTokenStream   RHS token stream.
   *
   *  @exception  FunctionException  exception.
   */
  public void handle(TokenStore rhsTokenStream) throws FunctionException;
}
