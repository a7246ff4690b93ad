package GardeZa;

/**
 * The error raised when a message cannot be decrypted: a coded exception.
 */
class DecryptionException extends CodedException2
{
    DecryptionException(int code, String reason)
    {
        super(code, reason);
    }
}
