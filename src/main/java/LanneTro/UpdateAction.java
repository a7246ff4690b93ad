/*
 * Three plain constants, ADD, REMOVE and STAR, with no attached behaviour.
 */
package LanneTro;

enum UpdateAction {
	ADD, REMOVE, STAR
}
