package LanneTro;

/**
 * The lock helpers of ThreadUtils under the name the SFTP transfer uses.
 */
class SyncHelper extends ThreadUtils {
}
