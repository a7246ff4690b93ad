/*
 * Declares one task method, run, which may throw any Exception.
 */
package GardeZa;

public interface Action2{

    public void run() throws java.lang.Exception;
}
