/*
 * Supplies the NEXT_YEAR bounds. Each opener takes a fresh DateValue2, advances its year by one or
 * two, and rebuilds it as midnight on January 1 of that year. It then converts the result with the
 * connection's date converter into a DATETIME cell.
 */
package GardeZa;

class NextYearDateFunction extends DateExpression {
  public NextYearDateFunction(AbstractCsvConnection conn) {
    super(conn);
  }

  @Override
  public String getName() {
    return "NEXT_YEAR";
  }

  // January 1st of the next year
  @Override
  public CellReference openPrimary() {
    DateValue2 d = new DateValue2();
    d.addYears(1);
    d = new DateValue2(d.getYear(), 1, 1, 0, 0, 0);

    return new CellReference(DataType.DATETIME, ((AbstractCsvConnection)session).getDateConverter().convert(d));
  }

  // January 1st of the year after the next one
  @Override
  public CellReference openSecondary() {
    DateValue2 d = new DateValue2();
    d.addYears(2);

    d = new DateValue2(d.getYear(), 1, 1, 0, 0, 0);

    return new CellReference(DataType.DATETIME, ((AbstractCsvConnection)session).getDateConverter().convert(d));
  }
}
