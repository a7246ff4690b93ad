package GardeZa;

/**
 * Metadata record made by S3Client's request factory.
 */
public class S3Metadata extends Metadata
{
}
