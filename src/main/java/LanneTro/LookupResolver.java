/*
 * Maps a string key to a ProtocolHandler through one method and to a ColumnValue through the
 * other.
 */
package LanneTro;

public interface LookupResolver
{
   public abstract ProtocolHandler findPrimary(String s);

   public abstract ColumnValue findSecondary(String s);
}
