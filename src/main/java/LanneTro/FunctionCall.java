/*
 * Pairs a name with an argument array; both are set in the constructor and the getters return them
 * as given.
 */
package LanneTro;

/**
 * Holds a name with its arguments.
 */
class FunctionCall {
  private String name;
  private String[] arguments;

  public FunctionCall(String name, String[] arguments) {
    this.name = name;
    this.arguments = arguments;
  }

  public String getName() {
    return this.name;
  }

  public String[] getArguments() {
    return this.arguments;
  }
}
