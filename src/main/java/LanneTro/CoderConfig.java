package LanneTro;

/**
 * The configuration a coder is built with; the coders keep it as given, and a null one stands
 * for the defaults.
 */
public class CoderConfig {
}
