/*
 * Holds a named certificate extension with its raw bytes and an active flag, set at construction.
 */
package GardeZa;

/*---------------------------------------------------------------------------
  public class CertExtension : BaseEntry

  Description:
    This class represents a certificate extension entry.

---------------------------------------------------------------------------*/
public class CertExtension  extends LineConstants
{
  private String name = "";
  private byte[] data = new byte[0];
  private boolean active = false;

  public CertExtension( String name, byte[] data, boolean active )
  {
    this.name = name;
    this.data = data;
    this.active = active;
  }

  public String getName() { return name; }

  public byte[] getData() { return data; }

  public boolean getActive() { return this.active; }

  /**
   * Unlike the constructor, which keeps the caller's array reference as given, setData passes the
   * array through StringUtil4.copyBytes first.
   */
  public void setData( byte[] data ) { this.data = StringUtil4.copyBytes( data );}

  /**
   * Delegates entirely to the superclass clone, so the data array is not duplicated here.
   */
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
