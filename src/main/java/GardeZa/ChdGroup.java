/*
 * Groups four Chunk objects, each created in the constructor so that no field starts out null.
 */
package GardeZa;

class ChdGroup
{
    public Chunk first;
    public Chunk second;
    public Chunk third;
    public Chunk fourth;

    public ChdGroup()
    {
        first = new Chunk();
        second = new Chunk();
        third = new Chunk();
        fourth = new Chunk();
    }

}
