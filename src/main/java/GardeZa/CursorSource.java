package GardeZa;

/**
 * A loaded script source: the cursor it runs (its operation, output handler and location), and
 * running it in a request context.
 */
interface CursorSource
{
	OperationEntry getCursor();

	void visit(RequestContext context) throws ApiException2;
}
