package LanneTro;

import java.util.List;

/**
 * Exposes a list of QueryContext items.
 */
public interface Metadata {
	List<QueryContext> getItems();
}
