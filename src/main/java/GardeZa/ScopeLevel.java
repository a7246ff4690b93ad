/*
 * Two scope levels, thread and process, as enum constants.
 */
package GardeZa;

enum ScopeLevel
{
	THREAD_LEVEL,
	PROCESS_LEVEL
}
