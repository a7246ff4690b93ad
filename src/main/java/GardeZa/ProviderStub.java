package GardeZa;

/**
 * Adds nothing to BaseProvider.
 */
public class ProviderStub extends BaseProvider
{
}
