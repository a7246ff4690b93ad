/*
 * Exposes a completion state, a call context and a list of items.
 */
package LanneTro;

import java.util.List;

public interface Fetcher
{
  CompletionState getPrimaryValue();

  CallContext getSecondaryValue();

  List<Object> getItems();
}
