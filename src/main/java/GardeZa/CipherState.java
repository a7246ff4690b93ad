package GardeZa;

class CipherState {
    public BlockEngine cipher = new BlockEngine();
    /**
     * There are 16 ints of state.
     */
    public int[] state = new int[16*1];
}
