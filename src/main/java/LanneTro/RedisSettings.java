/*
 * Adds no members and behaves exactly as its IsAlphaFunction base.
 */
package LanneTro;

public class RedisSettings extends IsAlphaFunction {
}
