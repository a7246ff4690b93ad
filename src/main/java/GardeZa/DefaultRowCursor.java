/*
 * AbstractSequence2 subclass that clears checkTag and calls adoptTag on completion.
 */
package GardeZa;

class DefaultRowCursor extends AbstractSequence2 {

  public DefaultRowCursor() {
    super();
    checkTag = false;
  }

  @Override
  protected void onComplete() {
    adoptTag();
  }

}
