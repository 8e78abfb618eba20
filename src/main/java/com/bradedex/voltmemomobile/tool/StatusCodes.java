/*
 * Declares integer constants whose values are exactly the digits in their names, with no behaviour
 * of their own. Members are ordered by name as text rather than by value, which is why CODE_100
 * through CODE_130 come between CODE_10 and CODE_11 and CODE_403 follows CODE_40. The values are
 * not contiguous: nothing is defined from 112 to 115, from 47 to 79 or from 87 to 99, among other
 * gaps.
 */
package com.bradedex.voltmemomobile.tool;

public class StatusCodes {
    /**
     * The value always matches the name's number, so CODE_0 is 0 and CODE_104 is 104.
     */
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_10 = 10;
    public static final int CODE_100 = 100;
    public static final int CODE_101 = 101;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;
    public static final int CODE_105 = 105;
    public static final int CODE_106 = 106;
    public static final int CODE_107 = 107;
    public static final int CODE_108 = 108;
    public static final int CODE_109 = 109;
    public static final int CODE_11 = 11;
    public static final int CODE_110 = 110;
    public static final int CODE_111 = 111;
    public static final int CODE_116 = 116;
    public static final int CODE_117 = 117;
    public static final int CODE_118 = 118;
    public static final int CODE_119 = 119;
    public static final int CODE_12 = 12;
    public static final int CODE_120 = 120;
    public static final int CODE_121 = 121;
    public static final int CODE_122 = 122;
    public static final int CODE_123 = 123;
    public static final int CODE_124 = 124;
    public static final int CODE_125 = 125;
    public static final int CODE_126 = 126;
    public static final int CODE_127 = 127;
    public static final int CODE_128 = 128;
    public static final int CODE_129 = 129;
    public static final int CODE_13 = 13;
    public static final int CODE_130 = 130;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_18 = 18;
    public static final int CODE_19 = 19;
    public static final int CODE_2 = 2;
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;
    public static final int CODE_25 = 25;
    public static final int CODE_26 = 26;
    public static final int CODE_27 = 27;
    public static final int CODE_28 = 28;
    public static final int CODE_29 = 29;
    public static final int CODE_3 = 3;
    public static final int CODE_30 = 30;
    public static final int CODE_31 = 31;
    public static final int CODE_32 = 32;
    public static final int CODE_33 = 33;
    public static final int CODE_34 = 34;
    public static final int CODE_35 = 35;
    public static final int CODE_36 = 36;
    public static final int CODE_37 = 37;
    public static final int CODE_38 = 38;
    public static final int CODE_39 = 39;
    public static final int CODE_4 = 4;
    public static final int CODE_40 = 40;
    /**
     * CODE_403 and CODE_404 sit here because their names sort after CODE_40; numerically they
     * follow CODE_130 and precede CODE_500.
     */
    public static final int CODE_403 = 403;
    public static final int CODE_404 = 404;
    public static final int CODE_41 = 41;
    public static final int CODE_42 = 42;
    public static final int CODE_43 = 43;
    public static final int CODE_44 = 44;
    public static final int CODE_45 = 45;
    public static final int CODE_46 = 46;
    public static final int CODE_5 = 5;
    /**
     * CODE_500 to CODE_502 likewise appear after CODE_5 only because of name order.
     */
    public static final int CODE_500 = 500;
    public static final int CODE_501 = 501;
    public static final int CODE_502 = 502;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_80 = 80;
    public static final int CODE_81 = 81;
    public static final int CODE_82 = 82;
    public static final int CODE_83 = 83;
    public static final int CODE_84 = 84;
    public static final int CODE_85 = 85;
    public static final int CODE_86 = 86;
    public static final int CODE_9 = 9;
    /**
     * CODE_9999 has the largest value and also sorts last by name.
     */
    public static final int CODE_9999 = 9999;
}
