package GardeZa;

import java.util.List;

/**
 * Provides a list objects to the receiver.
 */
public interface SourceProvider {
    StreamSource getStream();

    Query getContext();

    List<Object> getEntries();
}
