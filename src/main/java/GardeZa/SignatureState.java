/*
 * Wraps a DigestEngine with an index, a finished flag and a counter. The digest methods delegate
 * to packet, which stays null until createPacket or copyPacket assigns it.
 */
package GardeZa;

/**
 * Digest state together with an index, a finished flag and a running counter.
 */
class SignatureState
{
    public DigestEngine packet;

    private int index;
    private boolean finished = false;
    private long counter = 0;

    public void createPacket(int algorithmId) throws Exception
    {
        this.packet = DigestEngine.forAlgorithm(algorithmId);
    }

    public void copyPacket(DigestEngine other) throws Exception
    {
        this.packet = other.duplicate();
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void markFinished()
    {
        // Finishing also resets the counter, so the next nextCounter call returns 0 again.
        this.finished = true;
        this.counter = 0;
    }

    public boolean isFinished()
    {
        return this.finished;
    }

    public long nextCounter()
    {
        // Returns the value before incrementing: a fresh state yields 0, then 1, then 2.
        long r = counter;
        counter++;
        return r;
    }

    public void update(byte[] data) throws ValidationException
    {
        packet.update(data);
    }

    public void updateWith(byte[] data, byte[] key) throws ValidationException
    {
        packet.updateWith(data, key);
    }

    public byte[] getDigest() throws ValidationException
    {
        return packet.digest();
    }
    
    public void setData(byte[] data)
    {
      packet.setData(data);
    }
    
    public byte[] getHash()
    {
      return packet.getHash();
    }
}
