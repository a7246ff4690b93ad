/*
 * Same modulus formatter as ModulusFunction under a second class name.
 */
package LanneTro;

public class ModulusFunctionAlias extends ModulusFunction {
}
