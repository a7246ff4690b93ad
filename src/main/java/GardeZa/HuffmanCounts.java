package GardeZa;

class HuffmanCounts
{
  public int[] lengthCounts = new int[16];

  public int[] codeCounts = new int[16];
}
