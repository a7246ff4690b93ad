package GardeZa;

/**
 * One of the three trees a DeflateTrees holds, each created empty. No file calls a member of it, so
 * it declares none.
 */
class CodeTree {
}
