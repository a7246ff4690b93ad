package LanneTro;

/**
 * The owner (name and/or qualifier) of a ContextSet, held as given. No file calls a member of it,
 * so it declares none.
 */
class Owner {
}
