package LanneTro;

/**
 * The thin wrappers over JDK calls of NetworkUtils, under the name some classes use for them.
 */
class SystemHelper extends NetworkUtils {
}
