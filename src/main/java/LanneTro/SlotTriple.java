package LanneTro;

/**
 * Holds three slots side by side; the no-argument constructor fills each with a fresh ParseState, the
 * other stores the given references as they are.
 */
class SlotTriple
{
  public ParseState         first;
  public ParseState         second;
  public ParseState         third;

  //-->SlotTriple

  public SlotTriple()
  {
    first  = new ParseState(0);
    second = new ParseState(0);
    third  = new ParseState(0);
  }

  //-->SlotTriple

  public SlotTriple( ParseState slot1,
                     ParseState slot2,
                     ParseState slot3 )
  {
    first  = slot1;
    second = slot2;
    third  = slot3;
  }

} // class SlotTriple
