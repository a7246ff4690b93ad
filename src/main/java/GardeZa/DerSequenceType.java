/*
 * A PublicKeyPacket2 whose type is set to 14 when constructed.
 */
package GardeZa;

//------------------------------------------------------------------------------
class DerSequenceType extends PublicKeyPacket2
{
    public DerSequenceType()
    {
      setType(14);
    }
    
}
