/*
 * Passes CsvSource part-data callbacks on to a ProgressListener10 as progress, reporting only the
 * total length and part number, and ignores every other callback.
 */
package GardeZa;

class ListenerAdapter implements CsvSource {
	ProgressListener10 delegate;
	public ListenerAdapter(ProgressListener10 delegate) {
		this.delegate = delegate;
	}
	/**
	 * With a null delegate this does nothing; the bytes and the part name are never forwarded.
	 */
	public void onPartData(byte[] bytes, String part, long totalLength, int partNum) {
		if (delegate!=null)
			delegate.onProgress(totalLength, partNum);
	}
	public void onHeaders(String[] messages, boolean[] booleanStatuses) {
	}
	public void onError(String severity, int code, int subCode, String description, boolean[] bools) {
	}
  public void onProgress(int percent, boolean[] booleanStatuses) {
  }
  public void onStatus(int status) {
  }
}
