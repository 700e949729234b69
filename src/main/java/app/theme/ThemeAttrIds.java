/*
 * Holds two kinds of public constants that calling code pairs up: int arrays of attribute ids, and
 * int positions for picking one entry out of such an array. There are no methods and no instance
 * state; every member is static and read through the class name, and being abstract stops the
 * class from being instantiated directly. Nothing here ties a position constant to a particular
 * array, so the pairing exists only where the constants are used. A position read against an array
 * that is too short throws ArrayIndexOutOfBoundsException. Every non-empty array is strictly
 * ascending, so an id inserted at its sorted place moves each later entry up one position.
 */
package app.theme;

// Styleable attribute id arrays and the indices of entries within them.
public abstract class ThemeAttrIds
{
	/**
	 * Each attr_ field is a static final int with a constant initializer, which Java treats as a
	 * compile-time constant and copies into every class that reads it. After a value changes here,
	 * those classes keep the old number until they are recompiled. Values run from 0 to 66 and
	 * repeat freely (attr_A1, attr_A6, attr_D4 and attr_D5 are all 0), so two names with equal
	 * values reach the same entry only when they are read against the same array.
	 */
	public static final int attr_A0 = 6;
	/**
	 * attr_A1 through attr_W1 take each value from 0 to 22 once, in the order of their capital
	 * letters, so an array read with all of them needs at least 23 entries; attrs_z1, for one, has
	 * exactly 23. The other names ending in 1 do not extend that run: attr_Y1 and attr_Z1 restart
	 * at 0 and 1, attr_k1 to attr_q1 count 0 to 6, and attr_a1 to attr_i1 run from 32 to 41 with
	 * 38 left out.
	 */
	public static final int attr_A1 = 0;
	/**
	 * attr_q2 through attr_z2 count 0 to 9, and attr_A2, attr_B2 and attr_C2 carry on with 10, 11
	 * and 12. attr_D2 is 15 and attr_E2 is 16, though, and no name ending in 2 holds 13 or 14, so
	 * an index cannot be worked out from its neighbour plus one across that step.
	 */
	public static final int attr_A2 = 10;
	/**
	 * attr_r3 through attr_z3 count 0 to 8, and attr_A3 through attr_H3 continue from 9 to 16.
	 * attr_I3 then jumps to 19 and attr_J3 is 20, and no name ending in 3 holds 17 or 18.
	 */
	public static final int attr_A3 = 9;
	/**
	 * Names ending in 4 fall into short runs. attr_j4 to attr_q4 count 0 to 7, attr_u4 to attr_w4
	 * count 0 to 2, attr_y4 to attr_B4 count 0 to 3, and attr_a4 to attr_h4 go from 2 to 9.
	 * attr_r4 and attr_s4 jump to 11 and 12, and nothing in this family holds 10.
	 */
	public static final int attr_A4 = 2;
	/**
	 * attr_n5 through attr_z5 count 0 to 12 and attr_A5 follows with 13, so an array read with all
	 * fourteen needs at least 14 entries. attr_h5 to attr_l5 form a separate run from 0 to 4.
	 */
	public static final int attr_A5 = 13;
	/**
	 * attr_A6 to attr_J6 count 0 to 9, and attr_O6 to attr_V6 restart at 0 and reach 7. The
	 * lowercase attr_a6 to attr_j6 run from 23 to 34 but skip 28 and 29, because attr_e6 is 27 and
	 * attr_f6 is 30.
	 */
	public static final int attr_A6 = 0;
	/**
	 * attr_f7 through attr_z7 count 0 to 20, and attr_A7 through attr_E7 continue with 21 to 25,
	 * making a gap-free run of 26 values. attrs_e7, for one, has exactly 26 entries.
	 */
	public static final int attr_A7 = 21;
	/**
	 * attr_a8 through attr_z8 count 4 to 29, attr_A8 through attr_Z8 continue from 30 to 55, and
	 * attr_a9 is 56, so values 4 to 56 are each used once in this family. attr_b9 to attr_i9 then
	 * hold 59 to 66. Reading attr_i9 needs an array of at least 67 entries; attrs_V7 has exactly
	 * 67.
	 */
	public static final int attr_A8 = 30;
	public static final int attr_B0 = 7;
	public static final int attr_B1 = 1;
	public static final int attr_B2 = 11;
	public static final int attr_B3 = 10;
	public static final int attr_B4 = 3;
	public static final int attr_B6 = 1;
	public static final int attr_B7 = 22;
	public static final int attr_B8 = 31;
	public static final int attr_C0 = 8;
	public static final int attr_C1 = 2;
	public static final int attr_C2 = 12;
	public static final int attr_C3 = 11;
	public static final int attr_C6 = 2;
	public static final int attr_C7 = 23;
	public static final int attr_C8 = 32;
	public static final int attr_D0 = 9;
	public static final int attr_D1 = 3;
	public static final int attr_D2 = 15;
	public static final int attr_D3 = 12;
	/**
	 * attr_D5 through attr_Z5 restart at 0 and reach 22, using every value in between once. That
	 * makes 23 names, the same shape as the run ending at attr_W1.
	 */
	public static final int attr_D4 = 0;
	public static final int attr_D5 = 0;
	public static final int attr_D6 = 3;
	public static final int attr_D7 = 24;
	public static final int attr_D8 = 33;
	/**
	 * The names with no digit form their own runs. attr_E to attr_P count 0 to 11, attr_T and
	 * attr_U are 0 and 1, attr_W to attr_Z count 0 to 3, attr_l to attr_s count 0 to 7, and attr_v
	 * to attr_x count 0 to 2.
	 */
	public static final int attr_E = 0;
	public static final int attr_E0 = 10;
	public static final int attr_E1 = 4;
	public static final int attr_E2 = 16;
	public static final int attr_E3 = 13;
	public static final int attr_E4 = 1;
	public static final int attr_E5 = 1;
	public static final int attr_E6 = 4;
	public static final int attr_E7 = 25;
	public static final int attr_E8 = 34;
	public static final int attr_F = 1;
	public static final int attr_F0 = 11;
	public static final int attr_F1 = 5;
	public static final int attr_F3 = 14;
	public static final int attr_F5 = 2;
	public static final int attr_F6 = 5;
	public static final int attr_F8 = 35;
	public static final int attr_G = 2;
	public static final int attr_G0 = 12;
	public static final int attr_G1 = 6;
	public static final int attr_G2 = 0;
	public static final int attr_G3 = 15;
	public static final int attr_G4 = 0;
	public static final int attr_G5 = 3;
	public static final int attr_G6 = 6;
	/**
	 * attr_G7 to attr_Q7 restart at 0 and count to 10, then attr_R7 is 12 and attr_S7 is 14. The
	 * missing 11 and 13 are held by attr_q7 and attr_s7. attr_U7 and attr_W7 are both 0, and
	 * attr_X7 to attr_Z7 count 1 to 3.
	 */
	public static final int attr_G7 = 0;
	public static final int attr_G8 = 36;
	public static final int attr_H = 3;
	public static final int attr_H0 = 13;
	public static final int attr_H1 = 7;
	public static final int attr_H3 = 16;
	public static final int attr_H4 = 1;
	public static final int attr_H5 = 4;
	public static final int attr_H6 = 7;
	public static final int attr_H7 = 1;
	public static final int attr_H8 = 37;
	public static final int attr_I = 4;
	public static final int attr_I0 = 14;
	public static final int attr_I1 = 8;
	public static final int attr_I2 = 0;
	public static final int attr_I3 = 19;
	public static final int attr_I5 = 5;
	public static final int attr_I6 = 8;
	public static final int attr_I7 = 2;
	public static final int attr_I8 = 38;
	public static final int attr_J = 5;
	public static final int attr_J0 = 15;
	public static final int attr_J1 = 9;
	public static final int attr_J2 = 1;
	public static final int attr_J3 = 20;
	public static final int attr_J4 = 0;
	public static final int attr_J5 = 6;
	public static final int attr_J6 = 9;
	public static final int attr_J7 = 3;
	public static final int attr_J8 = 39;
	public static final int attr_K = 6;
	public static final int attr_K0 = 16;
	public static final int attr_K1 = 10;
	public static final int attr_K4 = 1;
	public static final int attr_K5 = 7;
	public static final int attr_K7 = 4;
	public static final int attr_K8 = 40;
	public static final int attr_L = 7;
	public static final int attr_L0 = 17;
	public static final int attr_L1 = 11;
	public static final int attr_L3 = 0;
	public static final int attr_L4 = 2;
	public static final int attr_L5 = 8;
	public static final int attr_L7 = 5;
	public static final int attr_L8 = 41;
	public static final int attr_M = 8;
	public static final int attr_M0 = 18;
	public static final int attr_M1 = 12;
	public static final int attr_M3 = 1;
	public static final int attr_M5 = 9;
	public static final int attr_M7 = 6;
	public static final int attr_M8 = 42;
	public static final int attr_N = 9;
	public static final int attr_N0 = 19;
	public static final int attr_N1 = 13;
	public static final int attr_N2 = 0;
	public static final int attr_N3 = 2;
	public static final int attr_N4 = 0;
	public static final int attr_N5 = 10;
	public static final int attr_N7 = 7;
	public static final int attr_N8 = 43;
	public static final int attr_O = 10;
	public static final int attr_O0 = 20;
	public static final int attr_O1 = 14;
	public static final int attr_O2 = 1;
	public static final int attr_O4 = 1;
	public static final int attr_O5 = 11;
	public static final int attr_O6 = 0;
	public static final int attr_O7 = 8;
	public static final int attr_O8 = 44;
	public static final int attr_P = 11;
	public static final int attr_P0 = 21;
	public static final int attr_P1 = 15;
	public static final int attr_P2 = 2;
	public static final int attr_P3 = 1;
	public static final int attr_P4 = 2;
	public static final int attr_P5 = 12;
	public static final int attr_P6 = 1;
	public static final int attr_P7 = 9;
	public static final int attr_P8 = 45;
	public static final int attr_Q0 = 22;
	public static final int attr_Q1 = 16;
	public static final int attr_Q3 = 2;
	public static final int attr_Q5 = 13;
	public static final int attr_Q6 = 2;
	public static final int attr_Q7 = 10;
	public static final int attr_Q8 = 46;
	public static final int attr_R0 = 23;
	public static final int attr_R1 = 17;
	public static final int attr_R3 = 3;
	public static final int attr_R5 = 14;
	public static final int attr_R6 = 3;
	public static final int attr_R7 = 12;
	public static final int attr_R8 = 47;
	public static final int attr_S0 = 24;
	public static final int attr_S1 = 18;
	public static final int attr_S3 = 4;
	public static final int attr_S4 = 0;
	public static final int attr_S5 = 15;
	public static final int attr_S6 = 4;
	public static final int attr_S7 = 14;
	public static final int attr_S8 = 48;
	public static final int attr_T = 0;
	public static final int attr_T0 = 25;
	public static final int attr_T1 = 19;
	public static final int attr_T3 = 6;
	public static final int attr_T4 = 1;
	public static final int attr_T5 = 16;
	public static final int attr_T6 = 5;
	public static final int attr_T8 = 49;
	public static final int attr_U = 1;
	public static final int attr_U0 = 26;
	public static final int attr_U1 = 20;
	public static final int attr_U3 = 7;
	public static final int attr_U4 = 2;
	public static final int attr_U5 = 17;
	public static final int attr_U6 = 6;
	public static final int attr_U7 = 0;
	public static final int attr_U8 = 50;
	public static final int attr_V0 = 27;
	public static final int attr_V1 = 21;
	public static final int attr_V3 = 8;
	public static final int attr_V4 = 3;
	public static final int attr_V5 = 18;
	public static final int attr_V6 = 7;
	public static final int attr_V8 = 51;
	public static final int attr_W = 0;
	public static final int attr_W0 = 28;
	public static final int attr_W1 = 22;
	public static final int attr_W3 = 9;
	public static final int attr_W4 = 4;
	public static final int attr_W5 = 19;
	public static final int attr_W7 = 0;
	public static final int attr_W8 = 52;
	public static final int attr_X = 1;
	public static final int attr_X0 = 29;
	public static final int attr_X5 = 20;
	public static final int attr_X7 = 1;
	public static final int attr_X8 = 53;
	public static final int attr_Y = 2;
	public static final int attr_Y0 = 30;
	public static final int attr_Y1 = 0;
	public static final int attr_Y3 = 0;
	public static final int attr_Y5 = 21;
	public static final int attr_Y7 = 2;
	public static final int attr_Y8 = 54;
	public static final int attr_Z = 3;
	public static final int attr_Z0 = 31;
	public static final int attr_Z1 = 1;
	public static final int attr_Z3 = 1;
	public static final int attr_Z5 = 22;
	public static final int attr_Z7 = 3;
	public static final int attr_Z8 = 55;
	/**
	 * Names ending in 0 overlap in two runs: attr_a0 to attr_q0 count 4 to 20, while attr_y0,
	 * attr_z0 and attr_A0 onward to attr_Z0 count 4 to 31. As a result attr_a0 and attr_y0 are
	 * both 4, and attr_d0 and attr_B0 are both 7.
	 */
	public static final int attr_a0 = 4;
	public static final int attr_a1 = 32;
	public static final int attr_a4 = 2;
	public static final int attr_a6 = 23;
	public static final int attr_a8 = 4;
	public static final int attr_a9 = 56;
	public static final int attr_b0 = 5;
	public static final int attr_b1 = 33;
	public static final int attr_b4 = 3;
	public static final int attr_b6 = 24;
	public static final int attr_b8 = 5;
	/**
	 * attr_b9 is 59 while attr_a9 is 56, and no name in this class holds 57 or 58. Code that walks
	 * attr_a9 to attr_i9 as one block therefore meets a jump of three here.
	 */
	public static final int attr_b9 = 59;
	public static final int attr_c0 = 6;
	public static final int attr_c1 = 34;
	public static final int attr_c4 = 4;
	public static final int attr_c6 = 25;
	public static final int attr_c8 = 6;
	public static final int attr_c9 = 60;
	public static final int attr_d0 = 7;
	public static final int attr_d1 = 35;
	public static final int attr_d4 = 5;
	public static final int attr_d6 = 26;
	public static final int attr_d8 = 7;
	public static final int attr_d9 = 61;
	public static final int attr_e0 = 8;
	public static final int attr_e1 = 36;
	public static final int attr_e4 = 6;
	public static final int attr_e6 = 27;
	public static final int attr_e8 = 8;
	public static final int attr_e9 = 62;
	public static final int attr_f0 = 9;
	public static final int attr_f1 = 37;
	public static final int attr_f4 = 7;
	public static final int attr_f6 = 30;
	public static final int attr_f7 = 0;
	public static final int attr_f8 = 9;
	public static final int attr_f9 = 63;
	public static final int attr_g0 = 10;
	public static final int attr_g1 = 39;
	public static final int attr_g4 = 8;
	public static final int attr_g6 = 31;
	public static final int attr_g7 = 1;
	public static final int attr_g8 = 10;
	public static final int attr_g9 = 64;
	public static final int attr_h0 = 11;
	public static final int attr_h1 = 40;
	public static final int attr_h3 = 0;
	public static final int attr_h4 = 9;
	public static final int attr_h5 = 0;
	public static final int attr_h6 = 32;
	public static final int attr_h7 = 2;
	public static final int attr_h8 = 11;
	public static final int attr_h9 = 65;
	public static final int attr_i0 = 12;
	public static final int attr_i1 = 41;
	public static final int attr_i3 = 1;
	public static final int attr_i5 = 1;
	public static final int attr_i6 = 33;
	public static final int attr_i7 = 3;
	public static final int attr_i8 = 12;
	public static final int attr_i9 = 66;
	public static final int attr_j0 = 13;
	public static final int attr_j3 = 2;
	public static final int attr_j4 = 0;
	public static final int attr_j5 = 2;
	public static final int attr_j6 = 34;
	public static final int attr_j7 = 4;
	public static final int attr_j8 = 13;
	public static final int attr_k0 = 14;
	public static final int attr_k1 = 0;
	public static final int attr_k3 = 3;
	public static final int attr_k4 = 1;
	public static final int attr_k5 = 3;
	public static final int attr_k7 = 5;
	public static final int attr_k8 = 14;
	/**
	 * attr_k9, attr_l9 and attr_m9 hold 0, 1 and 2, below attr_a8 at 4. In the 8 and 9 family, no
	 * name holds 3.
	 */
	public static final int attr_k9 = 0;
	public static final int attr_l = 0;
	public static final int attr_l0 = 15;
	public static final int attr_l1 = 1;
	public static final int attr_l4 = 2;
	public static final int attr_l5 = 4;
	public static final int attr_l7 = 6;
	public static final int attr_l8 = 15;
	public static final int attr_l9 = 1;
	public static final int attr_m = 1;
	public static final int attr_m0 = 16;
	public static final int attr_m1 = 2;
	public static final int attr_m4 = 3;
	public static final int attr_m7 = 7;
	public static final int attr_m8 = 16;
	public static final int attr_m9 = 2;
	public static final int attr_n = 2;
	public static final int attr_n0 = 17;
	public static final int attr_n1 = 3;
	public static final int attr_n2 = 0;
	public static final int attr_n3 = 0;
	public static final int attr_n4 = 4;
	public static final int attr_n5 = 0;
	public static final int attr_n7 = 8;
	public static final int attr_n8 = 17;
	public static final int attr_o = 3;
	public static final int attr_o0 = 18;
	public static final int attr_o1 = 4;
	public static final int attr_o2 = 1;
	public static final int attr_o3 = 1;
	public static final int attr_o4 = 5;
	public static final int attr_o5 = 1;
	public static final int attr_o7 = 9;
	public static final int attr_o8 = 18;
	public static final int attr_p = 4;
	public static final int attr_p0 = 19;
	public static final int attr_p1 = 5;
	public static final int attr_p3 = 2;
	public static final int attr_p4 = 6;
	public static final int attr_p5 = 2;
	public static final int attr_p7 = 10;
	public static final int attr_p8 = 19;
	public static final int attr_q = 5;
	public static final int attr_q0 = 20;
	public static final int attr_q1 = 6;
	public static final int attr_q2 = 0;
	public static final int attr_q4 = 7;
	public static final int attr_q5 = 3;
	public static final int attr_q6 = 0;
	public static final int attr_q7 = 11;
	public static final int attr_q8 = 20;
	public static final int attr_r = 6;
	public static final int attr_r2 = 1;
	public static final int attr_r3 = 0;
	public static final int attr_r4 = 11;
	public static final int attr_r5 = 4;
	public static final int attr_r7 = 12;
	public static final int attr_r8 = 21;
	public static final int attr_s = 7;
	public static final int attr_s2 = 2;
	public static final int attr_s3 = 1;
	public static final int attr_s4 = 12;
	public static final int attr_s5 = 5;
	public static final int attr_s7 = 13;
	public static final int attr_s8 = 22;
	/**
	 * attr_t0 and attr_x0 are both 3, and attr_v0 and attr_w0 are 0 and 1. No name ending in 0
	 * holds 2.
	 */
	public static final int attr_t0 = 3;
	public static final int attr_t1 = 0;
	public static final int attr_t2 = 3;
	public static final int attr_t3 = 2;
	public static final int attr_t5 = 6;
	public static final int attr_t7 = 14;
	public static final int attr_t8 = 23;
	public static final int attr_u1 = 1;
	public static final int attr_u2 = 4;
	public static final int attr_u3 = 3;
	public static final int attr_u4 = 0;
	public static final int attr_u5 = 7;
	public static final int attr_u7 = 15;
	public static final int attr_u8 = 24;
	public static final int attr_v = 0;
	public static final int attr_v0 = 0;
	public static final int attr_v2 = 5;
	public static final int attr_v3 = 4;
	public static final int attr_v4 = 1;
	public static final int attr_v5 = 8;
	public static final int attr_v6 = 0;
	public static final int attr_v7 = 16;
	public static final int attr_v8 = 25;
	public static final int attr_w = 1;
	public static final int attr_w0 = 1;
	public static final int attr_w1 = 0;
	public static final int attr_w2 = 6;
	public static final int attr_w3 = 5;
	public static final int attr_w4 = 2;
	public static final int attr_w5 = 9;
	public static final int attr_w7 = 17;
	public static final int attr_w8 = 26;
	public static final int attr_x = 2;
	public static final int attr_x0 = 3;
	public static final int attr_x1 = 1;
	public static final int attr_x2 = 7;
	public static final int attr_x3 = 6;
	public static final int attr_x5 = 10;
	public static final int attr_x6 = 0;
	public static final int attr_x7 = 18;
	public static final int attr_x8 = 27;
	public static final int attr_y0 = 4;
	public static final int attr_y1 = 2;
	public static final int attr_y2 = 8;
	public static final int attr_y3 = 7;
	public static final int attr_y4 = 0;
	public static final int attr_y5 = 11;
	public static final int attr_y7 = 19;
	public static final int attr_y8 = 28;
	public static final int attr_z0 = 5;
	public static final int attr_z2 = 9;
	public static final int attr_z3 = 8;
	public static final int attr_z4 = 1;
	public static final int attr_z5 = 12;
	public static final int attr_z7 = 20;
	public static final int attr_z8 = 29;
	/**
	 * attrs_a has 29 entries, so its valid positions are 0 to 28. Unlike the int fields, the
	 * arrays are not compile-time constants: each is built when the class is initialized, and
	 * every reader shares that one object. The ids 2130968826 to 2130968831 also appear in
	 * attrs_n9, but 2130968826 is index 3 here and index 5 there, so a position fitted to one
	 * array does not carry over to the other.
	 */
	public static final int[] attrs_a = {2130968640, 2130968647, 2130968648, 2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968871, 2130968892, 2130968893, 2130968924, 2130969032, 2130969039, 2130969046, 2130969047, 2130969051, 2130969067, 2130969088, 2130969204, 2130969310, 2130969362, 2130969369, 2130969370, 2130969497, 2130969501, 2130969614, 2130969628};
	/**
	 * A single entry, so 0 is the only valid position. The same id is also index 0 of attrs_h2,
	 * attrs_d3 and attrs_C5.
	 */
	public static final int[] attrs_b = {16842931};
	/**
	 * This id is index 0 of attrs_s0 but index 11 of attrs_c2 and attrs_f2, because those arrays
	 * list eleven smaller ids before it.
	 */
	public static final int[] attrs_c = {16843071};
	/**
	 * Empty, with length 0, so every index including 0 throws ArrayIndexOutOfBoundsException, and
	 * a loop over it runs no times.
	 */
	public static final int[] attrs_d = {};
	public static final int[] attrs_e = {2130968640, 2130968647, 2130968765, 2130969032, 2130969501, 2130969628};
	public static final int[] attrs_f = {2130968948, 2130969073};
	public static final int[] attrs_g = {16842994, 2130968699, 2130968700, 2130969193, 2130969194, 2130969305, 2130969454, 2130969458};
	/**
	 * attrs_h and attrs_Y6 hold the same six ids in the same order but are separate array objects.
	 * Comparing them with == gives false, while Arrays.equals gives true, and a change written
	 * into one is not seen through the other.
	 */
	public static final int[] attrs_h = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
	/**
	 * The second id here is the whole of attrs_Z6 and the first entry of attrs_j. That one id is
	 * therefore index 1 in this array and index 0 in the other two.
	 */
	public static final int[] attrs_i = {16842960, 16843161};
	public static final int[] attrs_j = {16843161, 16843849, 16843850, 16843851};
	public static final int[] attrs_k = {16842964, 16843919, 16844096, 2130968924, 2130968949, 2130969183, 2130969184, 2130969487};
	/**
	 * Four ids between 2130969481 and 2130969485, with 2130969483 left out; attrs_i4 holds that
	 * one instead. Because of the gap, 2130969484 sits at index 2 rather than 3.
	 */
	public static final int[] attrs_t = {2130969481, 2130969482, 2130969484, 2130969485};
	public static final int[] attrs_u = {2130969180, 2130969181, 2130969182};
	public static final int[] attrs_y = {16843033, 2130969471, 2130969612, 2130969613};
	public static final int[] attrs_z = {16843074, 2130969608, 2130969609, 2130969610};
	public static final int[] attrs_A = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
	/**
	 * attrs_B has 22 entries, and four of its last six ids also close attrs_F7, at different
	 * positions. For example, 2130969543 is index 20 here and index 14 in attrs_F7.
	 */
	public static final int[] attrs_B = {16842804, 2130968632, 2130968633, 2130968634, 2130968635, 2130968636, 2130968905, 2130968906, 2130968907, 2130968908, 2130968910, 2130968911, 2130968912, 2130968913, 2130968928, 2130968978, 2130969009, 2130969018, 2130969114, 2130969186, 2130969543, 2130969592};
	/**
	 * More than 100 entries. The run from 2130968577 to 2130968609 leaves out only 2130968590,
	 * which attrs_Y4 holds. Because two smaller ids come first, 2130968589 is index 14, and after
	 * the gap 2130968591 is index 15, one less than the step pattern before it suggests.
	 */
	public static final int[] attrs_C = {16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968613, 2130968614, 2130968615, 2130968616, 2130968617, 2130968631, 2130968674, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696, 2130968702, 2130968703, 2130968719, 2130968729, 2130968778, 2130968779, 2130968780, 2130968782, 2130968783, 2130968784, 2130968785, 2130968802, 2130968804, 2130968815, 2130968842, 2130968888, 2130968889, 2130968890, 2130968895, 2130968900, 2130968917, 2130968918, 2130968921, 2130968922, 2130968923, 2130969046, 2130969064, 2130969189, 2130969190, 2130969191, 2130969192, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969335, 2130969336, 2130969337, 2130969361, 2130969363, 2130969374, 2130969376, 2130969377, 2130969378, 2130969434, 2130969435, 2130969436, 2130969437, 2130969468, 2130969469, 2130969508, 2130969566, 2130969568, 2130969569, 2130969570, 2130969572, 2130969573, 2130969574, 2130969575, 2130969581, 2130969582, 2130969630, 2130969631, 2130969633, 2130969634, 2130969666, 2130969675, 2130969676, 2130969677, 2130969678, 2130969679, 2130969680, 2130969681, 2130969682, 2130969683, 2130969684};
	public static final int[] attrs_D = {2130968641, 2130968651, 2130968652, 2130968654, 2130968655, 2130968656, 2130969048, 2130969049, 2130969252, 2130969317, 2130969664, 2130969665};
	public static final int[] attrs_Q = {16843065, 2130969037, 2130969068, 2130969274, 2130969446, 2130969448, 2130969642, 2130969645, 2130969647};
	/**
	 * The last three ids, 2130969328, 2130969330 and 2130969331, are indices 9 to 11 here. The
	 * same ids are indices 16 to 18 of attrs_V and 3 to 5 of attrs_V2.
	 */
	public static final int[] attrs_R = {2130968649, 2130968924, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130969040, 2130969309, 2130969328, 2130969330, 2130969331};
	public static final int[] attrs_S = {16843072, 2130969082};
	/**
	 * attrs_V has 22 entries and holds all seven ids of attrs_V2 as one block at indices 13 to 19.
	 * For each i from 0 to 6, attrs_V2[i] equals attrs_V[i + 13].
	 */
	public static final int[] attrs_V = {16843039, 16843040, 16843840, 2130968649, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130968669, 2130968670, 2130968671, 2130969024, 2130969209, 2130969210, 2130969211, 2130969328, 2130969330, 2130969331, 2130969334, 2130969440, 2130969443};
	public static final int[] attrs_r0 = {2130968618};
	/**
	 * attrs_s0 holds 2130968832, 2130968833, 2130968835, 2130968836 and 2130968838, skipping
	 * 2130968834 and 2130968837, which attrs_K6 includes. 2130968838 is therefore index 12 here
	 * and index 6 in attrs_K6.
	 */
	public static final int[] attrs_s0 = {16843071, 16843072, 2130968706, 2130968707, 2130968708, 2130968710, 2130968711, 2130968712, 2130968832, 2130968833, 2130968835, 2130968836, 2130968838};
	public static final int[] attrs_u0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968722, 2130968723, 2130968727, 2130968728, 2130968730, 2130968731, 2130968732, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738, 2130968739, 2130968740, 2130968745, 2130968746, 2130968747, 2130968749, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968938, 2130969038, 2130969052, 2130969056, 2130969386, 2130969440, 2130969443, 2130969450, 2130969583, 2130969593};
	public static final int[] attrs_j1 = {2130968721, 2130968741, 2130968742, 2130968743, 2130969438, 2130969459, 2130969460};
	public static final int[] attrs_r1 = {2130969069, 2130969071, 2130969072};
	public static final int[] attrs_s1 = {2130968754, 2130968757};
	public static final int[] attrs_v1 = {2130968755, 2130969240, 2130969439};
	public static final int[] attrs_z1 = {2130968769, 2130968770, 2130968771, 2130968839, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968965, 2130969020, 2130969255, 2130969426, 2130969428, 2130969488, 2130969614, 2130969616, 2130969617, 2130969624, 2130969629};
	public static final int[] attrs_X1 = {2130969124, 2130969125};
	public static final int[] attrs_a2 = {16843173, 16843551, 16844359, 2130968619, 2130969110};
	public static final int[] attrs_b2 = {16843015, 2130968697, 2130968704, 2130968705};
	/**
	 * attrs_f2 matches this array for its first 13 ids. It then adds 16843189 and 16843190 before
	 * 16843551, which moves 16843551 from index 13 here to index 15 there. A further 2130968886 in
	 * attrs_f2 widens the offset to three, so 2130968904 is index 33 here and index 36 in
	 * attrs_f2.
	 */
	public static final int[] attrs_c2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968622, 2130968658, 2130968659, 2130968660, 2130968715, 2130968822, 2130968904, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969299, 2130969300, 2130969343, 2130969351, 2130969651, 2130969653, 2130969667};
	/**
	 * The run 2130969126 to 2130969176 is shared by attrs_c2, attrs_d2, attrs_f2 and attrs_b3.
	 * Each of the four leaves out 2130969168, which attrs_h2 holds. attrs_b3 also leaves out
	 * 2130969157, which appears in attrs_o6.
	 */
	public static final int[] attrs_d2 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968658, 2130968659, 2130968660, 2130968715, 2130968819, 2130968822, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969118, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969179};
	public static final int[] attrs_e2 = {2130968824, 2130969355};
	/**
	 * Within 2130968989 to 2130969007, attrs_c2, attrs_d2 and attrs_f2 all skip 2130969002.
	 * attrs_f2 ends at 2130969653 without the 2130969667 that closes attrs_c2.
	 */
	public static final int[] attrs_f2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968622, 2130968658, 2130968659, 2130968660, 2130968715, 2130968822, 2130968886, 2130968904, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969003, 2130969004, 2130969005, 2130969006, 2130969007, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969299, 2130969300, 2130969343, 2130969351, 2130969651, 2130969653};
	public static final int[] attrs_g2 = {2130969109, 2130969486};
	public static final int[] attrs_h2 = {16842931, 2130969121, 2130969122, 2130969123, 2130969168, 2130969177, 2130969178};
	public static final int[] attrs_i2 = {2130968630, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968872, 2130968873};
	public static final int[] attrs_j2 = {2130968628, 2130968629, 2130968657, 2130968777, 2130968909, 2130969023, 2130969467, 2130969596};
	public static final int[] attrs_k2 = {2130968924};
	public static final int[] attrs_l2 = {2130968768, 2130968924, 2130968959, 2130969038, 2130969450, 2130969455};
	public static final int[] attrs_m2 = {2130968661, 2130968662};
	public static final int[] attrs_p2 = {16842766, 2130968649, 2130968650, 2130968673, 2130968924, 2130968938, 2130968971, 2130968972, 2130969038, 2130969050, 2130969254, 2130969368, 2130969386, 2130969440, 2130969443, 2130969450, 2130969661};
	/**
	 * The single id here is also the first entry of attrs_m2, so index 0 reads the same id in both
	 * arrays, and index 1 exists only in attrs_m2.
	 */
	public static final int[] attrs_F2 = {2130968661};
	public static final int[] attrs_H2 = {2130969099, 2130969187};
	public static final int[] attrs_K2 = {2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016};
	public static final int[] attrs_L2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969008, 2130969017, 2130969018, 2130969019, 2130969658};
	public static final int[] attrs_M2 = {16843017, 16843264, 2130969021};
	public static final int[] attrs_Q2 = {16842755, 16842960, 16842961};
	/**
	 * attrs_R2 is attrs_Q2 without its middle entry. As a result, 16842961 is index 2 in attrs_Q2
	 * but index 1 here.
	 */
	public static final int[] attrs_R2 = {16842755, 16842961};
	public static final int[] attrs_S2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
	public static final int[] attrs_T2 = {16843173, 16844052};
	public static final int[] attrs_U2 = {2130968621, 2130968691, 2130968841, 2130968861, 2130969326, 2130969387, 2130969388, 2130969422, 2130969669};
	public static final int[] attrs_V2 = {2130969209, 2130969210, 2130969211, 2130969328, 2130969330, 2130969331, 2130969334};
	/**
	 * attrs_p9 equals this array's entries 1 to 11, so attrs_p9[i] equals attrs_W2[i + 1] for i
	 * from 0 to 10. attrs_X2 drops 16843552 and 16843553, which moves 16843770 from index 10 here
	 * to index 8 there.
	 */
	public static final int[] attrs_W2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968864, 2130969022, 2130969299, 2130969301, 2130969651, 2130969653};
	/**
	 * attrs_X2 and attrs_Z2 agree on their first 16 ids. Then attrs_Z2 inserts 2130969670 and
	 * drops 2130969674, so 2130969671 is index 16 here and index 17 in attrs_Z2.
	 */
	public static final int[] attrs_X2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968864, 2130969022, 2130969299, 2130969301, 2130969651, 2130969653, 2130969671, 2130969672, 2130969673, 2130969674};
	public static final int[] attrs_Y2 = {2130968864, 2130968904, 2130969022, 2130969107, 2130969301, 2130969343, 2130969346, 2130969347, 2130969348, 2130969349, 2130969461, 2130969651};
	public static final int[] attrs_Z2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968864, 2130969022, 2130969299, 2130969301, 2130969651, 2130969653, 2130969670, 2130969671, 2130969672, 2130969673};
	public static final int[] attrs_a3 = {2130969022, 2130969301, 2130969302, 2130969303, 2130969319, 2130969321, 2130969322, 2130969655, 2130969656, 2130969657};
	public static final int[] attrs_b3 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968658, 2130968659, 2130968660, 2130968715, 2130968822, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969253, 2130969257, 2130969273, 2130969277};
	public static final int[] attrs_c3 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968893, 2130968898, 2130969269, 2130969449};
	public static final int[] attrs_d3 = {16842931, 16842996, 16842997, 16843137};
	public static final int[] attrs_e3 = {2130969066, 2130969070};
	public static final int[] attrs_f3 = {16843436, 16843437};
	public static final int[] attrs_g3 = {2130968642, 2130968643, 2130968644, 2130968645};
	/**
	 * Six consecutive ids with no gap, so in this array the position is the id minus 2130969212;
	 * for example, 2130969215 is index 3. attrs_a5 (2130969278 to 2130969283) and attrs_K2
	 * (2130969010 to 2130969016) have the same property.
	 */
	public static final int[] attrs_l3 = {2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217};
	public static final int[] attrs_m3 = {16843296, 2130969456, 2130969457};
	public static final int[] attrs_q3 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968649, 2130968650, 2130968849, 2130968924, 2130969051, 2130969053, 2130969054, 2130969055, 2130969057, 2130969058, 2130969386, 2130969440, 2130969443, 2130969489, 2130969490};
	/**
	 * attrs_j1 also holds 2130969438 and 2130969460, at indices 4 and 6, while here they are
	 * indices 1 and 2.
	 */
	public static final int[] attrs_K3 = {2130968720, 2130969438, 2130969460};
	public static final int[] attrs_O3 = {16843277, 2130968876, 2130968877, 2130968878, 2130968879, 2130969315, 2130969375, 2130969685, 2130969686, 2130969687};
	public static final int[] attrs_X3 = {16843191, 16843192, 16843193, 16843194, 2130969080, 2130969092, 2130969093, 2130969100, 2130969101, 2130969105};
	public static final int[] attrs_i4 = {16843237, 2130968709, 2130968722, 2130968724, 2130968725, 2130968726, 2130968727, 2130969386, 2130969440, 2130969443, 2130969483, 2130969489, 2130969490};
	/**
	 * attrs_C4 is attrs_t4 without its middle id, and attrs_c7 holds only the last one. 2130969662
	 * is therefore index 2 in attrs_t4, 1 in attrs_C4 and 0 in attrs_c7.
	 */
	public static final int[] attrs_t4 = {2130968704, 2130968714, 2130969662};
	public static final int[] attrs_x4 = {2130968894, 2130968896, 2130968897, 2130968899, 2130969115};
	public static final int[] attrs_C4 = {2130968704, 2130969662};
	/**
	 * These two ids sit next to each other in attrs_V, attrs_u0, attrs_p2, attrs_q3, attrs_i4,
	 * attrs_C5, attrs_K6 and attrs_V7, but at different positions. For example, they are 20 and 21
	 * in attrs_V, 7 and 8 in attrs_K6, and 57 and 58 in attrs_V7.
	 */
	public static final int[] attrs_F4 = {2130969440, 2130969443};
	public static final int[] attrs_I4 = {16843958, 16844159, 2130969186};
	/**
	 * attrs_M4 and attrs_I4 differ only in their first id, so indices 1 and 2 read the same ids in
	 * both arrays.
	 */
	public static final int[] attrs_M4 = {16842804, 16844159, 2130969186};
	public static final int[] attrs_Q4 = {2130968756, 2130969108};
	public static final int[] attrs_R4 = {2130969205, 2130969207, 2130969309, 2130969498, 2130969615};
	public static final int[] attrs_X4 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
	/**
	 * attrs_Y4 shares five of attrs_X4's six ids but has 16843233 where attrs_X4 has 16843232. It
	 * also has extra ids in between, so 16843230 is index 3 in attrs_X4 and index 5 here.
	 */
	public static final int[] attrs_Y4 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968590, 2130968610, 2130968612, 2130968620, 2130968825, 2130969057, 2130969058, 2130969318, 2130969447, 2130969636};
	public static final int[] attrs_Z4 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969367, 2130969491};
	public static final int[] attrs_a5 = {2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283};
	public static final int[] attrs_b5 = {2130968622, 2130968904, 2130969298, 2130969300, 2130969343, 2130969651};
	public static final int[] attrs_c5 = {2130969320, 2130969323};
	public static final int[] attrs_d5 = {2130968625, 2130968862, 2130969118, 2130969284, 2130969299, 2130969451};
	public static final int[] attrs_e5 = {2130968880, 2130969119};
	public static final int[] attrs_f5 = {2130969540, 2130969541, 2130969542};
	public static final int[] attrs_g5 = {16843093, 16843097, 16843173, 2130969208, 2130969440};
	public static final int[] attrs_m5 = {2130968649, 2130968924, 2130969078, 2130969079, 2130969084, 2130969085, 2130969089, 2130969090, 2130969091, 2130969103, 2130969104, 2130969105, 2130969113, 2130969270};
	public static final int[] attrs_B5 = {2130969030, 2130969087, 2130969271, 2130969328, 2130969334};
	public static final int[] attrs_C5 = {16842931, 16842964, 16842973, 16843039, 2130968676, 2130968896, 2130968897, 2130968915, 2130968924, 2130969030, 2130969079, 2130969081, 2130969083, 2130969084, 2130969085, 2130969086, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969102, 2130969105, 2130969106, 2130969270, 2130969440, 2130969443, 2130969492, 2130969493, 2130969494, 2130969495, 2130969637};
	public static final int[] attrs_k6 = {2130968753, 2130969538};
	public static final int[] attrs_l6 = {2130968901, 2130968902, 2130968903, 2130969185, 2130969249, 2130969256, 2130969304, 2130969313, 2130969324, 2130969638, 2130969639, 2130969640};
	public static final int[] attrs_m6 = {16843126, 16843465, 2130969325};
	/**
	 * Like attrs_b, attrs_c, attrs_r0, attrs_k2, attrs_F2, attrs_p6, attrs_u6, attrs_w6, attrs_Z6,
	 * attrs_a7, attrs_c7, attrs_T7 and attrs_u9, this array has one entry, so 0 is its only valid
	 * position.
	 */
	public static final int[] attrs_n6 = {2130969480};
	public static final int[] attrs_o6 = {16842972, 16843551, 2130969157, 2130969299, 2130969667};
	/**
	 * The same id is index 1 of attrs_v1, between 2130968755 and 2130969439.
	 */
	public static final int[] attrs_p6 = {2130969240};
	public static final int[] attrs_r6 = {2130969275, 2130969663};
	public static final int[] attrs_s6 = {2130969327, 2130969333};
	public static final int[] attrs_t6 = {16842948, 16842987, 16842993, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130969120, 2130969385, 2130969466, 2130969472};
	public static final int[] attrs_u6 = {2130969074};
	public static final int[] attrs_w6 = {2130968668};
	public static final int[] attrs_y6 = {16842970, 16843039, 16843296, 16843364, 2130968758, 2130968818, 2130968882, 2130969026, 2130969059, 2130969117, 2130969371, 2130969372, 2130969432, 2130969433, 2130969496, 2130969505, 2130969668};
	/**
	 * Ten ids from 2130968844 to 2130968854 with 2130968849 left out; attrs_q3 holds that one. Up
	 * to 2130968848 the position is the id minus 2130968844; from 2130968850 on it is one less, so
	 * 2130968850 is index 5.
	 */
	public static final int[] attrs_z6 = {2130968844, 2130968845, 2130968846, 2130968847, 2130968848, 2130968850, 2130968851, 2130968852, 2130968853, 2130968854};
	public static final int[] attrs_K6 = {2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838, 2130969440, 2130969443, 2130969489, 2130969490};
	public static final int[] attrs_L6 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969028, 2130969029, 2130969111, 2130969112, 2130969597, 2130969598, 2130969599, 2130969600, 2130969601, 2130969605, 2130969606, 2130969607, 2130969611, 2130969642, 2130969643, 2130969644, 2130969646};
	public static final int[] attrs_M6 = {2130969463, 2130969464, 2130969465};
	public static final int[] attrs_N6 = {16843039, 2130968611, 2130968623, 2130968646, 2130968649, 2130968650, 2130968924, 2130969250};
	public static final int[] attrs_W6 = {16842930, 16843126, 16843131, 16843362, 2130969362};
	public static final int[] attrs_X6 = {16842960, 2130968823};
	public static final int[] attrs_Y6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
	public static final int[] attrs_Z6 = {16843161};
	public static final int[] attrs_a7 = {2130968883};
	public static final int[] attrs_b7 = {16843044, 16843045, 16843074, 2130969453, 2130969470, 2130969506, 2130969507, 2130969509, 2130969602, 2130969603, 2130969604, 2130969641, 2130969648, 2130969649};
	public static final int[] attrs_c7 = {2130969662};
	public static final int[] attrs_d7 = {16842754, 16842994, 16843087};
	/**
	 * 26 entries: 2130969510 to 2130969531 without a gap at indices 0 to 21, then 2130969533,
	 * 2130969535, 2130969536 and 2130969537. From index 22 the position no longer equals the id
	 * minus 2130969510; for example, 2130969533 is index 22, not 23.
	 */
	public static final int[] attrs_e7 = {2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969519, 2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526, 2130969527, 2130969528, 2130969529, 2130969530, 2130969531, 2130969533, 2130969535, 2130969536, 2130969537};
	/**
	 * 16 entries: twelve ids below 2130969009, then the four it shares with attrs_B at indices 12
	 * to 15.
	 */
	public static final int[] attrs_F7 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969009, 2130969018, 2130969543, 2130969592};
	public static final int[] attrs_T7 = {2130969587};
	/**
	 * 67 entries, so valid positions run from 0 to 66, the same span as the position constants.
	 * The pair 2130969440 and 2130969443 sits at indices 57 and 58 here.
	 */
	public static final int[] attrs_V7 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968855, 2130968856, 2130968857, 2130968858, 2130968859, 2130968860, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968945, 2130968946, 2130968950, 2130969033, 2130969034, 2130969035, 2130969036, 2130969041, 2130969043, 2130969044, 2130969045, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969352, 2130969353, 2130969354, 2130969364, 2130969365, 2130969366, 2130969440, 2130969443, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479, 2130969502, 2130969503, 2130969504};
	public static final int[] attrs_j9 = {16842804, 2130968936, 2130968937};
	public static final int[] attrs_n9 = {16842927, 16843072, 2130968698, 2130968766, 2130968767, 2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130969204, 2130969206, 2130969251, 2130969270, 2130969307, 2130969308, 2130969362, 2130969497, 2130969499, 2130969500, 2130969614, 2130969618, 2130969619, 2130969620, 2130969621, 2130969622, 2130969623, 2130969626, 2130969627};
	public static final int[] attrs_o9 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968649};
	public static final int[] attrs_p9 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
	public static final int[] attrs_q9 = {16842960, 2130968637, 2130968820, 2130968821, 2130968919, 2130969119, 2130969296, 2130969343, 2130969473, 2130969650, 2130969652};
	public static final int[] attrs_r9 = {2130968823, 2130969380, 2130969381, 2130969382, 2130969383};
	public static final int[] attrs_s9 = {16842752, 16842970, 2130969329, 2130969332, 2130969594};
	public static final int[] attrs_t9 = {16842964, 2130968649, 2130968650};
	/**
	 * One entry. The same id is index 0 of attrs_c2, attrs_d2, attrs_f2, attrs_b3 and attrs_t6,
	 * and index 1 of attrs_c3.
	 */
	public static final int[] attrs_u9 = {16842948};
	/**
	 * 16842994 is index 1 here and in attrs_d7 but index 0 in attrs_g. 16842960 is index 0 here as
	 * in attrs_i, attrs_X6 and attrs_q9.
	 */
	public static final int[] attrs_v9 = {16842960, 16842994, 16842995};

}
