package GardeZa;

class Holder {
    public Entry entry = new Entry();
    public int[] values = new int[16];
}
