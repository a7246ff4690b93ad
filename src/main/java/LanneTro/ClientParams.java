package LanneTro;

/**
 * Marks a client component whose settings are client parameters taken through its config
 * options; it declares no members of its own.
 */
public interface ClientParams
{
}
