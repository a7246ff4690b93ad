/*
 * Function-name entry that defaults to AVG. Its result scale keeps an inherited scale of 3 and
 * turns any other value into 8, so 2 becomes 8.
 */
package GardeZa;

class ResultCodeMapper extends FunctionNames {
  public ResultCodeMapper() {
    super(AVG);
  }
  protected ResultCodeMapper(String name) {
    super(name);
  }

  @Override
  public int getResultScale(FunctionSymbol func, AbstractItem arg) {

    int scale = super.getResultScale(func, arg); 

    switch(scale) {
      case 3:
        break;
      default:
        scale = 8;
    }
    return scale;
  }
}
