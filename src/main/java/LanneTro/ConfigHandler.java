package LanneTro;

/**
 * The VARP aggregate, with the result type rules of AVG (ExceptionFormatter).
 */
class ConfigHandler extends ExceptionFormatter
{
    public ConfigHandler()
    {
        super(VARP_NAME);
    }
}
