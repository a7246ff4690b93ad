/*
 * Bundles three separate code trees, each created empty as a public field.
 */
package GardeZa;

class DeflateTrees
{
  public CodeTree literalTree = new CodeTree();
  public CodeTree distanceTree = new CodeTree();
  public CodeTree codeLengthTree = new CodeTree();
}
