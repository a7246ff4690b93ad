/*
 * Holds four JsonState instances, each created at construction, as public fields.
 */
package GardeZa;

class CodeTrees {

	public JsonState literalTree = new JsonState(),
		distanceTree = new JsonState(), lengthTree = new JsonState();
	public JsonState bitLengthTree = new JsonState();

}
