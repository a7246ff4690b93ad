package LanneTro;

/**
 * Combines the KeyCallback and Sink contracts into one type.
 */
public interface CompositeHandle extends KeyCallback, Sink
{


}
