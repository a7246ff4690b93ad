package GardeZa;

import java.util.ArrayList;

/**
 * A list of the parts of a statement; clone gives a new list holding the same elements.
 */
public class CloneableList<T> extends ArrayList<T> {
}
