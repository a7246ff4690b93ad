package LanneTro;

/**
 * A function whose result type is worked out from the call and one of its arguments, as the
 * column resolver asks of it while typing a formula column.
 */
interface RowFunction extends Database {
	int getResultType(FunctionCall2 call, AbstractValue arg);
}
