/*
 * Declares a single method that returns the current time as a long.
 */
package LanneTro;

interface Clock {
    long currentTime();
}
