/*
 * Declares package-private int constants and no behaviour. The TYPE_ codes each equal the number
 * in their name, and the KIND_ codes run from 0 to 8. The class holds no state and only supplies
 * these values within the package.
 */
package LanneTro;

public class ValueTypes {

    static final int TYPE_143 = 143;
    static final int TYPE_191 = 191;
    static final int TYPE_192 = 192;
    static final int TYPE_193 = 193;
    static final int TYPE_194 = 194;
    static final int TYPE_195 = 195;
    static final int TYPE_196 = 196;
    static final int TYPE_197 = 197;
    static final int TYPE_198 = 198;
    static final int TYPE_199 = 199;
    static final int TYPE_220 = 220;
    static final int TYPE_221 = 221;
    static final int TYPE_222 = 222;
    static final int TYPE_223 = 223;
    static final int TYPE_228 = 228;
    static final int TYPE_432 = 432;
    static final int TYPE_501 = 501;
    static final int TYPE_201 = 201;
    static final int TYPE_202 = 202;
    static final int TYPE_203 = 203;
    static final int TYPE_204 = 204;

    /**
     * KIND_ values are consecutive from 0, unlike the TYPE_ codes.
     */
    static final int KIND_0 = 0;
    static final int KIND_1 = 1;
    static final int KIND_2 = 2;
    static final int KIND_3 = 3;
    static final int KIND_4 = 4;
    static final int KIND_5 = 5;
    static final int KIND_6 = 6;
    static final int KIND_7 = 7;
    static final int KIND_8 = 8;

}
