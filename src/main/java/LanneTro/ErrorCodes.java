/*
 * Holds four consecutive integer error codes, numbered 2800 through 2803.
 */
package LanneTro;

/**
 * Error codes.
 */
public class ErrorCodes {

    static final int TYPE_ONE = 2800;
    static final int TYPE_TWO = 2801;
    static final int TYPE_THREE = 2802;
    static final int TYPE_FOUR = 2803;
}
