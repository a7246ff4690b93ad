package LanneTro;

/**
 * A certificate extension entry: its OID, its encoded value and whether it is critical.
 */
public class CertExtension
{
  private String oid = "";
  private byte[] value = new byte[0];
  private boolean critical = false;

  /**
   * The given array is kept as is, while setValue stores a copy.
   */
  public CertExtension( String oid, byte[] value, boolean critical )
  {
    this.oid = oid;
    this.value = value;
    this.critical = critical;
  }

  public String getOid() { return oid; }

  public String getName() { return getOid(); }

  public byte[] getValue() { return value; }

  public boolean isCritical() { return this.critical; }

  public void setValue( byte[] value ) { this.value = StringUtil3.copyOf( value ); }
}
