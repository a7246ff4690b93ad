/*
 * Two scopes: per thread or per process.
 */
package LanneTro;

enum ThreadScope {

    THREAD_LEVEL,

    PROCESS_LEVEL
}
