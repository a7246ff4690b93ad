package GardeZa;

// Looks up functions and fields by name.
public interface ValueLookup
{
	// Returns the function registered under the given name.
	EncodedTransform lookupFunction(String name);

	// Returns the field with the given name.
	FieldBinding lookupField(String field);
};
