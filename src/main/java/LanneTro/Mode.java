package LanneTro;

/**
 * How a copied select item is treated: as a plain column or as a formula.
 */
public enum Mode
{
    COLUMN,
    FORMULA
}
