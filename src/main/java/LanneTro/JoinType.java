package LanneTro;

/**
 * The join kinds. NONE marks that no join is present.
 */
public enum JoinType
{
   LEFT,
   RIGHT,
   FULL,
   INNER,
   CROSS,
   NATURAL,
   COMMA,
   LEFT_SEMI,
   NONE
}
