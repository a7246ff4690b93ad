package LanneTro;

/**
 * Holds three slots side by side; the no-argument constructor fills each with a fresh Slot, the
 * other stores the given references as they are.
 */
class SlotTriple
{
  public Slot         first;
  public Slot         second;
  public Slot         third;

  //-->SlotTriple

  public SlotTriple()
  {
    first  = new Slot();
    second = new Slot();
    third  = new Slot();
  }

  //-->SlotTriple

  public SlotTriple( Slot slot1,
                     Slot slot2,
                     Slot slot3 )
  {
    first  = slot1;
    second = slot2;
    third  = slot3;
  }

} // class SlotTriple
