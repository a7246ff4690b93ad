package GardeZa;

/**
 * Receives the events of an XML signature component: errors with their code, the signature just
 * parsed (its id and whether a signer certificate was found), log messages and progress.
 */
interface SignatureListener
{
	void notifyMessage(int code, String text);

	void notifyStatus(String signatureId, boolean certificateFound);

	void notifyText(String text);

	void notifyProgress(long position, int progress, int kind, boolean[] flags);
}
