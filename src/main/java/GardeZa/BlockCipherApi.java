package GardeZa;

/**
 * The engine's callback type as BlockCipherFacade names it; it adds nothing to
 * CodeMessageListener.
 */
public interface BlockCipherApi extends CodeMessageListener
{
}
