package GardeZa;

// Looks up functions and fields by name.
public interface ValueLookup
{
	// Returns the function registered under the given name.
	EncodedTransform lookupFunction(String name);

	// Returns the field with the given name.
	TypedValue lookupField(String field);

	default EncodedTransform getFormula(String name) { return lookupFunction(name); }

	default TypedValue getConstant(String field) { return lookupField(field); }
};
