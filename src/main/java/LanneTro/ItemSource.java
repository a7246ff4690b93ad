package LanneTro;

import java.util.List;

/**
 * Gives the rows a row-set operator has collected, as a cursor's metadata.
 */
public interface ItemSource
{
    List<Context2> getItems();
}
