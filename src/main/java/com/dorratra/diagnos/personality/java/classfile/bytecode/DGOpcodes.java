/*
 * Named integer constants for JVM instruction opcodes, which the bytecode sequence classes in this
 * package reach unqualified through DGByteCode and pass to write(...) or compare against, as
 * ParameterizedMethodExitByteCode does with the return opcodes. Values 0 through 201 follow the
 * JVM specification's numbering in order, and the op_wily_ constants sit above that range.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

/**
 * JVM opcode values.
 * 
 *  Opcodes that start with 'op_wily_' are not standard JVM opcodes.
 */
public interface DGOpcodes {
    int op_nop = 0;
    int op_aconst_null = 1;
    /**
     * iconst_m1 through iconst_5 run from 2 to 8, so the opcode pushing n equals op_iconst_0 + n;
     * for -1 that gives 3 - 1 = 2.
     */
    int op_iconst_m1 = 2;
    int op_iconst_0 = 3;
    int op_iconst_1 = 4;
    int op_iconst_2 = 5;
    int op_iconst_3 = 6;
    int op_iconst_4 = 7;
    int op_iconst_5 = 8;
    int op_lconst_0 = 9;
    int op_lconst_1 = 10;
    int op_fconst_0 = 11;
    int op_fconst_1 = 12;
    int op_fconst_2 = 13;
    int op_dconst_0 = 14;
    int op_dconst_1 = 15;
    int op_bipush = 16;
    int op_sipush = 17;
    int op_ldc = 18;
    int op_ldc_w = 19;
    int op_ldc2_w = 20;
    int op_iload = 21;
    int op_lload = 22;
    int op_fload = 23;
    int op_dload = 24;
    int op_aload = 25;
    /**
     * The one-byte load forms come in groups of four by slot: iload_n is 26 + n, lload_n is 30 +
     * n, fload_n is 34 + n, dload_n is 38 + n and aload_n is 42 + n, so aload_3 is 42 + 3 = 45.
     */
    int op_iload_0 = 26;
    int op_iload_1 = 27;
    int op_iload_2 = 28;
    int op_iload_3 = 29;
    int op_lload_0 = 30;
    int op_lload_1 = 31;
    int op_lload_2 = 32;
    int op_lload_3 = 33;
    int op_fload_0 = 34;
    int op_fload_1 = 35;
    int op_fload_2 = 36;
    int op_fload_3 = 37;
    int op_dload_0 = 38;
    int op_dload_1 = 39;
    int op_dload_2 = 40;
    int op_dload_3 = 41;
    int op_aload_0 = 42;
    int op_aload_1 = 43;
    int op_aload_2 = 44;
    int op_aload_3 = 45;
    int op_iaload = 46;
    int op_laload = 47;
    int op_faload = 48;
    int op_daload = 49;
    int op_aaload = 50;
    int op_baload = 51;
    int op_caload = 52;
    int op_saload = 53;
    int op_istore = 54;
    int op_lstore = 55;
    int op_fstore = 56;
    int op_dstore = 57;
    int op_astore = 58;
    /**
     * The one-byte store forms follow the same layout starting at 59: istore_n is 59 + n, lstore_n
     * is 63 + n, fstore_n is 67 + n, dstore_n is 71 + n and astore_n is 75 + n.
     */
    int op_istore_0 = 59;
    int op_istore_1 = 60;
    int op_istore_2 = 61;
    int op_istore_3 = 62;
    int op_lstore_0 = 63;
    int op_lstore_1 = 64;
    int op_lstore_2 = 65;
    int op_lstore_3 = 66;
    int op_fstore_0 = 67;
    int op_fstore_1 = 68;
    int op_fstore_2 = 69;
    int op_fstore_3 = 70;
    int op_dstore_0 = 71;
    int op_dstore_1 = 72;
    int op_dstore_2 = 73;
    int op_dstore_3 = 74;
    int op_astore_0 = 75;
    int op_astore_1 = 76;
    int op_astore_2 = 77;
    int op_astore_3 = 78;
    int op_iastore = 79;
    int op_lastore = 80;
    int op_fastore = 81;
    int op_dastore = 82;
    int op_aastore = 83;
    int op_bastore = 84;
    int op_castore = 85;
    int op_sastore = 86;
    int op_pop = 87;
    int op_pop2 = 88;
    int op_dup = 89;
    int op_dup_x1 = 90;
    int op_dup_x2 = 91;
    int op_dup2 = 92;
    int op_dup2_x1 = 93;
    int op_dup2_x2 = 94;
    int op_swap = 95;
    int op_iadd = 96;
    int op_ladd = 97;
    int op_fadd = 98;
    int op_dadd = 99;
    int op_isub = 100;
    int op_lsub = 101;
    int op_fsub = 102;
    int op_dsub = 103;
    int op_imul = 104;
    int op_lmul = 105;
    int op_fmul = 106;
    int op_dmul = 107;
    int op_idiv = 108;
    int op_ldiv = 109;
    int op_fdiv = 110;
    int op_ddiv = 111;
    int op_irem = 112;
    int op_lrem = 113;
    int op_frem = 114;
    int op_drem = 115;
    int op_ineg = 116;
    int op_lneg = 117;
    int op_fneg = 118;
    int op_dneg = 119;
    int op_ishl = 120;
    int op_lshl = 121;
    int op_ishr = 122;
    int op_lshr = 123;
    int op_iushr = 124;
    int op_lushr = 125;
    int op_iand = 126;
    int op_land = 127;
    int op_ior = 128;
    int op_lor = 129;
    int op_ixor = 130;
    int op_lxor = 131;
    int op_iinc = 132;
    int op_i2l = 133;
    int op_i2f = 134;
    int op_i2d = 135;
    int op_l2i = 136;
    int op_l2f = 137;
    int op_l2d = 138;
    int op_f2i = 139;
    int op_f2l = 140;
    int op_f2d = 141;
    int op_d2i = 142;
    int op_d2l = 143;
    int op_d2f = 144;
    int op_i2b = 145;
    int op_i2c = 146;
    int op_i2s = 147;
    int op_lcmp = 148;
    int op_fcmpl = 149;
    int op_fcmpg = 150;
    int op_dcmpl = 151;
    int op_dcmpg = 152;
    /**
     * Conditional branches take 153 to 166 and goto is 167; each of these carries a two-byte
     * branch offset in the JVM instruction format, while goto_w and jsr_w at 200 and 201 carry
     * four bytes.
     */
    int op_ifeq = 153;
    int op_ifne = 154;
    int op_iflt = 155;
    int op_ifge = 156;
    int op_ifgt = 157;
    int op_ifle = 158;
    int op_if_icmpeq = 159;
    int op_if_icmpne = 160;
    int op_if_icmplt = 161;
    int op_if_icmpge = 162;
    int op_if_icmpgt = 163;
    int op_if_icmple = 164;
    int op_if_acmpeq = 165;
    int op_if_acmpne = 166;
    int op_goto = 167;
    int op_jsr = 168;
    int op_ret = 169;
    int op_tableswitch = 170;
    int op_lookupswitch = 171;
    /**
     * Return opcodes run from 172 to 177 in the order int, long, float, double, reference, void;
     * ParameterizedMethodExitByteCode maps long and double to two stack slots, the other value
     * returns to one, and plain return to none.
     */
    int op_ireturn = 172;
    int op_lreturn = 173;
    int op_freturn = 174;
    int op_dreturn = 175;
    int op_areturn = 176;
    int op_return = 177;
    int op_getstatic = 178;
    int op_putstatic = 179;
    int op_getfield = 180;
    int op_putfield = 181;
    int op_invokevirtual = 182;
    int op_invokespecial = 183;
    int op_invokestatic = 184;
    int op_invokeinterface = 185;
    int op_xxx_unused_xxx = 186;
    int op_new = 187;
    int op_newarray = 188;
    int op_anewarray = 189;
    int op_arraylength = 190;
    int op_athrow = 191;
    int op_checkcast = 192;
    int op_instanceof = 193;
    int op_monitorenter = 194;
    int op_monitorexit = 195;
    /**
     * wide prefixes a load, store, ret or iinc so that its local index, and iinc's increment, take
     * two bytes instead of one.
     */
    int op_wide = 196;
    int op_multianewarray = 197;
    int op_ifnull = 198;
    int op_ifnonnull = 199;
    int op_goto_w = 200;
    int op_jsr_w = 201;
    /**
     * Each op_wily_skip value is 208 plus the number in its name, so 211 has no constant, and
     * neither do 202 to 207.
     */
    int op_wily_skip0 = 208;
    int op_wily_skip1 = 209;
    int op_wily_skip2 = 210;
    int op_wily_skip4 = 212;
}
