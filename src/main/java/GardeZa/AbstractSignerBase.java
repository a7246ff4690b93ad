package GardeZa;

/**
 * Common base type of the elliptic curve key engines (EcCurveTable, CurveRegistry). It adds
 * nothing of its own.
 */
public abstract class AbstractSignerBase
{
}
