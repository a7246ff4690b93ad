package GardeZa;

/**
 * Adds nothing to MatchFormatter.
 */
public class ProviderStub extends MatchFormatter
{
}
