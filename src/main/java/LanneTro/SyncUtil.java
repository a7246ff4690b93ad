package LanneTro;

/**
 * The lock helpers of ThreadUtils under the name the UDP channel uses.
 */
class SyncUtil extends ThreadUtils {
}
