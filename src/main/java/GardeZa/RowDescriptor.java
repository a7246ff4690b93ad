package GardeZa;

/**
 * SqlNames record made by S3Client's lock factory.
 */
public class RowDescriptor extends SqlNames
{
}
