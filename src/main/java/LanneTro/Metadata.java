package LanneTro;

import java.util.List;

/**
 * Exposes a list of Context2 items.
 */
public interface Metadata {
	List<Context2> getItems();
}
