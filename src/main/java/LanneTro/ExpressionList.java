package LanneTro;

import java.util.ArrayList;

/**
 * A list of the parts of a statement, such as its columns, tables, values or arguments.
 */
public class ExpressionList<T> extends ArrayList<T> {
}
