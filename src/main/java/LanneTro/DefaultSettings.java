/*
 * Holds a shared default depth of 4; applySettings leaves the recorder unchanged.
 */
package LanneTro;

class DefaultSettings {

	public static int defaultDepth = 4;

	public static void applySettings(ExpectRecorder recorder) {
	}

}
