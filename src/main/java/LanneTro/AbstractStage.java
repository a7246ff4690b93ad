package LanneTro;

/**
 * Base of the commands and key pair specs that the crypto providers create.
 */
public abstract class AbstractStage {
}
