/*
 * Plain data holder: a PointTable and a sixteen-int array, both public and mutable.
 */
package LanneTro;

class CipherState3 {

	public PointTable engine = new PointTable(); 
	public int[]           words = new int[16];

}
