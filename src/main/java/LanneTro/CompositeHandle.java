package LanneTro;

/**
 * Combines the FeedHttpListener and Sink contracts into one type.
 */
public interface CompositeHandle extends FeedHttpListener, Sink
{


}
