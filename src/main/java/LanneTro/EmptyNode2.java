package LanneTro;

/**
 * Adds no members; everything comes from GetFileCTimeFormatter.
 */
public class EmptyNode2 extends GetFileCTimeFormatter {}
