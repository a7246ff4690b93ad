package GardeZa;

import java.util.List;

/**
 * Provides a list objects to the receiver.
 */
public interface SourceProvider {
    SupportLevel getStream();

    Query getContext();

    List<Object> getEntries();
}
