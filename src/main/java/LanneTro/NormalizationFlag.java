package LanneTro;

/**
 * The normalization rules statements turn on by name.
 */
public final class NormalizationFlag {
  public static final NormalizationRule ResolveTableAlias = NormalizationRule.ResolveTableAlias;

  public static final NormalizationRule FixUniqueAlias = NormalizationRule.FixUniqueAlias;

  private NormalizationFlag() {
  }
}
