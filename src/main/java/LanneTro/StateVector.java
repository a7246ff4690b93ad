package LanneTro;

/**
 * One of the four states of a StateQuad, each created empty. No file calls a member of it, so it
 * declares none.
 */
class StateVector {
}
