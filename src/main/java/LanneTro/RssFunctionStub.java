/*
 * A RandomFunction subclass that adds no members of its own.
 */
package LanneTro;

public class RssFunctionStub extends RandomFunction {
}
