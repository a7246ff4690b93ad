package LanneTro;

/**
 * The field a ParamResolver binds a named parameter to, handed in as given. No file calls a member
 * of it, so it declares none.
 */
class ParamField {
}
