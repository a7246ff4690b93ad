package LanneTro;

public abstract class ItemOperation {
  protected int index;
  protected Entry[] columns;
  
  //#region public methods
  
  public int getIndex() { return index; }
  
  /**
   * The new index is stored even when CryptoUtils3.isValidSize rejects it, unless checkKeySizes
   * throws, so any range check depends entirely on that call throwing.
   */
  public void setIndex(int value) throws CryptoException2 {
    if (!CryptoUtils3.isValidSize(this.columns, value)) {
      CryptoUtils3.checkKeySizes(this.columns);
    }
    this.index = value;
  }
    //#endregion
}
