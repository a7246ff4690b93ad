package GardeZa;

/**
 * The engine's callback type under the name ResourceHandle extends: CipherSettings takes the
 * engine's status and progress through it.
 */
public interface ResourceHandleBase extends CodeMessageListener
{
}
