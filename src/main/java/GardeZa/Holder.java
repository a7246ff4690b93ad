package GardeZa;

class Holder {
    public Entry point = new Entry();
    public int[] values = new int[16];
}
