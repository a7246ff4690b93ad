package GardeZa;

import java.util.EnumSet;

/**
 * Builds a NormalizeOptions from the options turned on one at a time.
 */
public class CipherException2 {
  private final EnumSet<ExpressionParser> options = EnumSet.noneOf(ExpressionParser.class);

  public CipherException2 set(ExpressionParser option, boolean enabled) {
    if (enabled) {
      options.add(option);
    } else {
      options.remove(option);
    }
    return this;
  }

  public NormalizeOptions build() {
    return new NormalizeOptions(options);
  }
}
