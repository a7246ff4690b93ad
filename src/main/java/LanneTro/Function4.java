package LanneTro;

/**
 * A function or formatter that scripts and queries can call by name.
 */
public interface Function4 extends FunctionDescriptor {
}
