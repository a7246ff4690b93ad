package GardeZa;

/**
 * A function whose result type is worked out from the call and one of its arguments, as the
 * column resolver asks of it while typing a formula column.
 */
interface WindowFunction extends ScalarFunction {
	int resolveType(FunctionSymbol call, AbstractItem arg);
}
