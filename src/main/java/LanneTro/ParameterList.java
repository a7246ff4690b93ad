package LanneTro;

import java.util.ArrayList;

/**
 * The parameters bound to a statement, in the order they were added.
 */
public class ParameterList extends ArrayList<ParamValue>
{
}
