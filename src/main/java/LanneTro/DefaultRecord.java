package LanneTro;

/**
 * Adds nothing to AlgorithmParser; only a package-private constructor.
 */
class DefaultRecord extends AlgorithmParser {
    DefaultRecord() {
    }
}
