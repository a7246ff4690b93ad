package LanneTro;

public abstract class ItemOperation {
  protected int index;
  protected KeySizeRange2[] columns;
  
  //#region public methods
  
  public int getIndex() { return index; }
  
  /**
   * The new index is stored even when DigestUtil3.isValidSize rejects it, unless checkKeySizes
   * throws, so any range check depends entirely on that call throwing.
   */
  public void setIndex(int value) throws CryptoException3 {
    if (!DigestUtil3.isValidSize(this.columns, value)) {
      DigestUtil3.checkKeySizes(this.columns);
    }
    this.index = value;
  }
    //#endregion
}
