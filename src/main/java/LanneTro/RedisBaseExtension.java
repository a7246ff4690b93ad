/*
 * Adds nothing to Adler32; it only gives that class another name.
 */
package LanneTro;

class RedisBaseExtension extends Adler32
{
	
}
