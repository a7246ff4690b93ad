package LanneTro;

/**
 * Capability settings gathered by a caller and turned into the settings a provider works with.
 */
public class SettingsBuilder extends CapabilitySettings
{
    public ConfigContext build()
    {
        return new ConfigContext(this);
    }
}
