package LanneTro;

/**
 * Adds no members; everything comes from NodeBase.
 */
public class EmptyNode2 extends NodeBase {}
