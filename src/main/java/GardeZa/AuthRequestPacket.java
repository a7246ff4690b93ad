package GardeZa;

public class AuthRequestPacket extends TypeHeader
{
    private final String applicationName;
    private final byte[] seed;
    private final int flags;
    private final int packetSize;
    private final long clientTime;
    private final String userName;
    private final String password;
    private final String databaseName;

    public AuthRequestPacket(String applicationName, byte[] seed,
                             int flags, int packetSize, long clientTime, String userName, String password,
                             String databaseName)
    {
        this.applicationName = applicationName;
        this.seed = seed;
        this.flags = flags;
        this.packetSize = packetSize;
        this.clientTime = clientTime;
        this.userName = userName;
        this.password = password;
        this.databaseName = databaseName;
    }

    private static byte[] scramblePassword(byte[] scrambleBuf, String password) throws CodedException
    {
        try
        {
            byte[] pwd = StringUtil.getBytes(password, "ASCII");
            HashAlgorithm sha1Crypt = Sha1Digest3.getDefault();
            ByteStream sha1Md = new ByteStream();
            sha1Md.writeBytes(scrambleBuf);

            byte[] sha2Pwd = sha1Crypt.digest(sha1Crypt.digest(pwd));

            sha1Md.writeBytes(sha2Pwd);

            byte[] b1 = sha1Crypt.digest(pwd);
            byte[] b2 = sha1Crypt.digest(sha1Md.toByteArray());
            byte[] encoded = new byte[20];
            for (int i = 0; i < b1.length; i++)
            {
                encoded[i] = (byte)(b1[i] ^ b2[i]);
            }

            return encoded;
        }
        catch ( Exception e )
        {
            throw new CodedException(4, ExceptionMessage.fromException(e));
        }
    }

    public void writeTo(ByteStreamWriter osw) throws Exception
    {
        byte[] scrambledPass = scramblePassword(this.seed, this.password);

        // 23 zero filler bytes.
        byte[] dummy = new byte[23];

        int scrambledLength = scrambledPass.length;

        try
        {
            osw.writeIntLE(this.packetSize);
            osw.writeIntLE((int) this.clientTime);
            osw.writeByte(8);
            osw.writeBytes(dummy);
            PacketUtil.writeString(osw, userName, null);

            if (this.password.length() > 0)
            {
                if ((this.flags & 2097152) > 0)
                {
                    PacketUtil.writeSize(osw, scrambledLength);
                    osw.writeBytes(scrambledPass);
                }
                else if ((this.flags & 32768) > 0)
                {
                    osw.writeByte(scrambledLength);
                    osw.writeBytes(scrambledPass);
                }
                else
                {
                    osw.writeBytes(scrambledPass);
                    osw.writeString("\u0000", null);
                }
            }
            else
            {
                osw.writeByte(0);
            }

            if ((this.flags & 8) > 0)
            {
                PacketUtil.writeString(osw, this.databaseName, null);
            }
            if ((this.flags & 524288) > 0)
            {
                PacketUtil.writeString(osw, this.applicationName, null);
            }
        }
        catch (Exception ex)
        {
            throw new ApiException2("Protocol", StringUtil.message(ex));
        }
    }
}
