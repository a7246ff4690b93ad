/*
 * Feeds bytes from write into a TlsEngine and acts as that engine's handler. setCertificate
 * configures the certificate, protocols and ciphers, turns off client authentication, registers
 * this object and starts the engine. Blocks the engine passes to decode are copied into buffer,
 * where getData reads them, and blocks passed to decodeBlock are sent through the session as a
 * packet of type 18. The other callbacks do nothing.
 */
package GardeZa;

class StreamDecoder implements BlobHandler,ChunkSink2
{
  private TdsSession      session;
  private Logger3         handler;
  private String                name;
  private TlsEngine                decoder;
  private byte[]          buffer;

  private final static int BUFFER_LARGE =   64 * 48;
  private final static int BUFFER_MEDIUM =   64 * 12;
  private final static int BUFFER_SMALL =   64 * 3;

  public StreamDecoder(TdsSession session,String name,Logger3 handler)
  {
    this.session = session;
    this.handler = handler;
    this.name = name;

    decoder = new TlsEngine (false,0);
  }

  public void setCertificate(KeyContainer config)
  {
    decoder.setCertificate(config);
    decoder.setProtocols((64 * 63));
    decoder.setCipherFilter("*");
    decoder.setAuthenticateClients(false);
    decoder.setHandler(this);
    decoder.start(this);

    buffer = null;
  }

  public byte[] getData()
  {
    return buffer;
  }

  public void finish2()
  {
  }

  public void write(byte[] block) throws ErrorUtil
  {
    if (block != null && block.length > 0)
      decoder.write(block,0,block.length);
  }

  @Override
  public int decode(byte[] block,int start,int len) throws ErrorUtil
  {
    // Each call replaces buffer, so getData returns only the last block, or null for an empty one;
    // the copy keeps later changes to block out of it.
    if (block == null || len <= 0)
      buffer = null;
    else
      {
      buffer = new byte[len];
      System.arraycopy(block,start,buffer,0,len);
      }

    return 0;
  }

  @Override
  public void decodeBlock(byte[] bytes,int offset,int len,int bytesLow,int bytesHigh) throws ErrorUtil
  {
    session.sendPacket((short)0,(short)18,ByteUtil.copyRange(bytes,offset,len));

  }

  @Override
  public void init(byte[] firstBlock)
  {
    }

  @Override
  public void onError(ErrorUtil exc)
  {
    if (handler != null)
      handler.log(0,name,exc.getMessage());

    // A failure to abort is logged rather than rethrown.
    try
      {
      session.abort();
      } catch (Exception ex)
          {
          if (handler != null)
            handler.log(0,name,StringUtil2.describe(ex));
        }
  }

  @Override
  public void finish()
  {
    }


  @Override
  public void handleBlob(byte[] data,String id,String type,String description,boolean[] recordKey)
  {
    }

  @Override
  public void setFinal(boolean isFinalBlock)
  {
    }

  @Override
  public void reset()
  {
    }

  @Override
  public void reportStatus(String status)
  {

    }

}
