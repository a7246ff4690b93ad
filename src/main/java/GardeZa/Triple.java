/*
 * Holds three Chunk fields, and the no-argument constructor fills each with a new Chunk.
 */
package GardeZa;

class Triple
{
	public Chunk first;
	public Chunk second;
	public Chunk third;

	public Triple()
	{
		first= new Chunk();
		second= new Chunk();
		third= new Chunk();
	}

	public Triple(Chunk u, Chunk v, Chunk w)
	{
		first= u;
		second= v;
		third= w;
	}
}
