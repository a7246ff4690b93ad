package LanneTro;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * The state of a variance aggregate: besides the running sum of squared deviations and the count
 * of LongCounter, the running mean, which starts at zero.
 */
class VarianceCounter extends LongCounter {

    private Operator mean = new CodedValue(BigDecimal.ZERO, Types.DECIMAL);

    public VarianceCounter(Object owner) {
        super(owner);
    }

    public Operator getMean() {
        return mean;
    }

    public void setMean(Operator mean) {
        this.mean = mean;
    }
}
