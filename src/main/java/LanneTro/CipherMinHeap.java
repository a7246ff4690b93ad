/*
 * Keeps HuffmanNode2 items in a fixed-capacity binary min-heap ordered by weight. The constructor
 * makes a node from each nonzero array entry and its index, then heapifies. Fewer than two nonzero
 * entries throw DriverException 132. extractMin and insert preserve heap order.
 */
package LanneTro;

class CipherMinHeap
{
    HuffmanNode2[] nodes ;
    public int size ;

    /**
     * Weight used for a missing child in siftDown so that child is never chosen; it is public and
     * not final.
     */
    public static int MAX_VALUE = 50000000;

    /**
     * Swaps with the lighter child and recurses; on ties the parent stays, since only strictly
     * smaller weights move. Weights [5, 2, 7] become [2, 5, 7].
     */
    private void siftDown(int i)
    {
        int left = 2*i +1 < size ? nodes [2*i+1 ].weight : MAX_VALUE;
        int right = 2*i+2 < size ? nodes [2*i+2 ].weight : MAX_VALUE;
        int select = i;
        if (left < nodes [i].weight) {
            select = 2 * i + 1;
        };
        if (right < nodes [select].weight){
            select = 2 * i + 2;
        };
        if (select != i){
            HuffmanNode2 tmp = nodes [i];
            nodes [i] = nodes [select];
            nodes [select ] = tmp;
            siftDown (select);
        };
    }

    public CipherMinHeap(short[] array , int size1 ) throws DriverException {
        // size1 must be at least the number of nonzero entries, or the fill overruns the array.
        nodes = new HuffmanNode2[size1];
        size = 0;
        int i;
        for ( i = 0; i<array.length; i++)
        {
            if ( array[ i ] != 0 ) {
                nodes[size ++] = new HuffmanNode2(array [i], i); };
        }
        if (size < 2) throw new DriverException(132, "Trivial heap exception.");
        // Starts at size/2 - 1, the last node with a child; for size 3 that is 0.
        for ( i = size / 2 - 1; i >= 0; i--)
        {
            siftDown(i);
        }
    }

    public HuffmanNode2 extractMin() throws DriverException
    {
        if (size < 1)
        {
            throw new DriverException(199, "extract attempted of empty heap");
        }
        HuffmanNode2 rv = nodes [0];
        nodes[0] = nodes [size - 1];
        size--;
        siftDown(0);
        return rv;
    }

    public void insert(HuffmanNode2 value) throws DriverException {
        if (size == nodes .length ){
            throw new DriverException (199, "heap too large");
        };
        size ++;
        // Heavier parents move down until the slot fits: inserting weight 1 into [2, 5, 7] gives
        // [1, 2, 7, 5].
        int i = size - 1;
        while ( i > 0 &&nodes [(i - 1)/2].weight > value . weight){
            nodes [i] = nodes [(i - 1) / 2];
            i = (i - 1)/2 ;
        };
        nodes [i] = value ;
    }
}
