/*
 * Resolves a path step by step, each step yielding the next resolver.
 */
package GardeZa;

interface PathResolver
{
	PathResolver resolve(String pathItem) throws ApiException2;
	
	ReflectiveMethodCache resolveIndexed(String pathItem, int element) throws ApiException2;
}
