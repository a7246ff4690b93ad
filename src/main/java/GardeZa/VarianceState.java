package GardeZa;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * The state of a variance aggregate: besides the running sum of squared deviations and the count
 * of AggregateState, the running mean, which starts at zero.
 */
class VarianceState extends AggregateState {

  private SqlValue mean = new SqlValue(Types.DECIMAL, BigDecimal.ZERO, null);

  public VarianceState(Object value) {
    super(value);
  }

  public SqlValue getMean() {
    return mean;
  }

  public void setMean(SqlValue mean) {
    this.mean = mean;
  }
}
