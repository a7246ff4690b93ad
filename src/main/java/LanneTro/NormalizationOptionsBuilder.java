package LanneTro;

import java.util.EnumSet;

/**
 * Collects the normalization rules to turn on, then builds the options for them.
 */
public class NormalizationOptionsBuilder {
  private final EnumSet<NormalizationRule> rules = EnumSet.noneOf(NormalizationRule.class);

  public void set(NormalizationRule rule, boolean enabled) {
    if (enabled) {
      rules.add(rule);
    } else {
      rules.remove(rule);
    }
  }

  public NormalizationOptions build() {
    return new NormalizationOptions(rules);
  }
}
