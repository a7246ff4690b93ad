/*
 * Preset algorithm identifier: the outer OID names MGF1, and the nested one names SHA-1 with
 * absent parameters.
 */
package LanneTro;

class PssParameters extends AlgorithmParamsReader {
    EmptyJoinOperator params = new EmptyJoinOperator();

    // MGF1 with SHA-1.
    public PssParameters() {
        algorithmOid.oid = "1.2.840.113549.1.1.8";
        parameters = params;
        params.parameters.setPresent(false);
        params.algorithmOid.oid = "1.3.14.3.2.26";
    }
}
