package GardeZa;

import java.util.ArrayList;

/**
 * Tokens in the order they were read.
 */
public class TokenSequence extends ArrayList<Token> {
}
