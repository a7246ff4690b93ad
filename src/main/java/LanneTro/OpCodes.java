/*
 * Holds named int opcode constants between 0x8F and 0x123, with gaps in the sequence.
 */
package LanneTro;

public class OpCodes {
  public static final int OP_A = 0x8F;
  public static final int OP_B = 0x90;
  public static final int OP_C = 0xDD;
  public static final int OP_D = 0xDE;
  public static final int OP_E = 0x10E;
  public static final int OP_F = 0x10F;
  public static final int OP_G = 0x110;
  public static final int OP_H = 0x111;
  public static final int OP_I = 0x112;
  public static final int OP_J = 0x113;
  public static final int OP_K = 0x114;
  public static final int OP_L = 0x117;
  public static final int OP_M = 0x118;
  /**
   * OP_N equals OP_M, and OP_R equals OP_Q, so a switch can use only one name of each pair as a
   * case label.
   */
  public static final int OP_N = 0x118;
  public static final int OP_O = 0x119;
  public static final int OP_P = 0x11A;
  public static final int OP_Q = 0x11B;
  public static final int OP_R = 0x11B;
  public static final int OP_S = 0x11C;
  public static final int OP_T = 0x11D;
  public static final int OP_U = 0x11E;
  public static final int OP_V = 0x11F;
  public static final int OP_W = 0x120;
  public static final int OP_X = 0x121;
  public static final int OP_Y = 0x122;
  public static final int OP_Z = 0x123;
}
