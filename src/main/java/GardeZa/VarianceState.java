package GardeZa;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * The state of a variance aggregate: besides the running sum of squared deviations and the count
 * of AggregateState, the running mean, which starts at zero.
 */
class VarianceState extends AggregateState {

  private ValueResult mean = new ObjectValue(BigDecimal.ZERO, Types.DECIMAL);

  public VarianceState(Object value) {
    super(value);
  }

  public ValueResult getMean() {
    return mean;
  }

  public void setMean(ValueResult mean) {
    this.mean = mean;
  }
}
