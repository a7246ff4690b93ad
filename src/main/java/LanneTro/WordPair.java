/*
 * Holds two 16-element int arrays, zero-filled at creation.
 */
package LanneTro;

class WordPair {
    public int[] primaryWords = new int[16];
    public int[] secondaryWords = new int[16];

    WordPair() {
    }
}
