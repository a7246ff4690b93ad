package GardeZa;

import java.util.ArrayList;

/**
 * The parameters bound to a statement, in the order they were added.
 */
public class ExecutionContext extends ArrayList<ParameterDeclaration> {
}
