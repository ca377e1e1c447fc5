/**
 * Holds the game's shared numeric constants as static fields, grouped by prefix: strides, kinds
 * and their numbered entries, lanes, unit modes, screen size, scales, angles and plain option,
 * state, size and parameter numbers. Several values match literals in Walker, such as 17, 13, 5
 * and 16, which Walker uses with % and / on its codes, and the lane values 0 to 2 that Walker
 * branches on. Every field except percent is a static final primitive with a constant initialiser,
 * so Java copies its value into each class that reads it, and a changed value only reaches those
 * classes once they are recompiled.
 */
public class Constants {
   /**
    * Walker's mode-1 branch tests code % 13, and the KIND1_ANIM values below come in blocks
    * starting at 0, 13, 26 and 39. So each run of 13 codes is one group, and for example code 27
    * gives 27 % 13 = 1, the second entry of the third block.
    */
   public static final byte KIND1_DIRECTION_STRIDE = 13;
   /**
    * Walker's mode-0 branch takes code % 17 and code / 17 * 17. Code 35, for example, lies in the
    * block that starts at 34, at position 1, so it takes the same remainder-1 handling as code 1
    * or 18.
    */
   public static final byte KIND0_DIRECTION_STRIDE = 17;
   /**
    * The codes in Walker's mode-3 offset table are 1, 11, 21, 31 and 8, 18, 28, 38, spaced this
    * far apart.
    */
   public static final byte KIND3_DIRECTION_STRIDE = 10;
   /**
    * Walker's mode-4 branch tests code % 5 == 0, and the codes in its offset table (2, 7, 12, 17
    * and 4, 9, 14, 19) are spaced by 5.
    */
   public static final byte KIND4_DIRECTION_STRIDE = 5;
   /**
    * The codes in Walker's mode-5 offset table are 1, 4, 7 and 10, spaced by 3.
    */
   public static final byte KIND5_DIRECTION_STRIDE = 3;
   /**
    * Walker's mode-7 branch divides the code by 16 to pick one of four cases. Codes 0 to 15 go to
    * case 0, 16 to 31 to case 1, and on up to 48 to 63 in case 3, while 64 and above match no case
    * and keep a zero offset.
    */
   public static final byte KIND7_DIRECTION_STRIDE = 16;
   public static final byte FRAME_SPAN_6 = 6;
   public static final byte FRAME_SPAN_5 = 5;
   /**
    * PERCENT_100 is fixed when the classes that use it are compiled. The mutable percent field
    * below also starts at 100 but can change at run time.
    */
   public static final byte PERCENT_100 = 100;
   /**
    * Each OPTION name carries its own value, so the set is not a continuous range: 5, 6, 11 and
    * several others are absent, and OPTION_14 is declared after OPTION_41. All of them are bytes,
    * which limits any new value to -128 through 127.
    */
   public static final byte OPTION_1 = 1;
   public static final byte OPTION_2 = 2;
   public static final byte OPTION_3 = 3;
   public static final byte OPTION_4 = 4;
   public static final byte OPTION_7 = 7;
   public static final byte OPTION_8 = 8;
   public static final byte OPTION_9 = 9;
   public static final byte OPTION_10 = 10;
   public static final byte OPTION_12 = 12;
   public static final byte OPTION_13 = 13;
   public static final byte OPTION_16 = 16;
   public static final byte OPTION_20 = 20;
   public static final byte OPTION_30 = 30;
   public static final byte OPTION_31 = 31;
   public static final byte OPTION_40 = 40;
   public static final byte OPTION_41 = 41;
   public static final byte OPTION_14 = 14;
   /**
    * percent is public, static and not final, so it is the only field here that any class can
    * reassign at run time, and every reader sees the single shared value. Because it is not a
    * constant, Java does not copy it into the classes that read it.
    */
   public static int percent = 100;
   /**
    * The STATE names match their values and together cover 0 to 7 with none missing, although they
    * are declared out of order.
    */
   public static final byte STATE_0 = 0;
   public static final byte STATE_2 = 2;
   public static final byte STATE_1 = 1;
   public static final byte STATE_3 = 3;
   public static final byte STATE_5 = 5;
   public static final byte STATE_4 = 4;
   public static final byte STATE_7 = 7;
   public static final byte STATE_6 = 6;
   /**
    * These are shorts because 240 and 320 do not fit in a byte, whose largest value is 127. Width
    * is the smaller of the two.
    */
   public static final short SCREEN_WIDTH = 240;
   public static final short SCREEN_HEIGHT = 320;
   /**
    * Like the other groups, SIZE names carry their values, and the values are neither sorted nor
    * contiguous.
    */
   public static final byte SIZE_5 = 5;
   public static final byte SIZE_6 = 6;
   public static final byte SIZE_7 = 7;
   public static final byte SIZE_15 = 15;
   public static final byte SIZE_16 = 16;
   public static final byte SIZE_13 = 13;
   public static final byte SIZE_9 = 9;
   public static final byte SIZE_38 = 38;
   /**
    * LANE_NONE equals Walker's initial lane of -1. Walker's setCode indexes GameCanvas.units by
    * lane in several branches, so a walker still at -1 must not reach those branches. The values
    * 0, 1 and 2 are the lanes that setCode tells apart.
    */
   public static final byte LANE_NONE = -1;
   public static final byte LANE_0 = 0;
   public static final byte LANE_1 = 1;
   public static final byte LANE_2 = 2;
   /**
    * The values run from -1 to 14. Walker compares unit fields against the literals 4, 5, 7, 8,
    * 11, 12 and 14, all of which fall inside this range.
    */
   public static final byte UNIT_MODE_NONE = -1;
   public static final byte UNIT_MODE_0 = 0;
   public static final byte UNIT_MODE_1 = 1;
   public static final byte UNIT_MODE_2 = 2;
   public static final byte UNIT_MODE_3 = 3;
   public static final byte UNIT_MODE_4 = 4;
   public static final byte UNIT_MODE_5 = 5;
   public static final byte UNIT_MODE_6 = 6;
   public static final byte UNIT_MODE_7 = 7;
   public static final byte UNIT_MODE_8 = 8;
   public static final byte UNIT_MODE_9 = 9;
   public static final byte UNIT_MODE_10 = 10;
   public static final byte UNIT_MODE_11 = 11;
   public static final byte UNIT_MODE_12 = 12;
   public static final byte UNIT_MODE_13 = 13;
   public static final byte UNIT_MODE_14 = 14;
   /**
    * KIND_COUNT equals the number of KIND_n constants, 0 through 8. Walker's setCode has branches
    * for modes 0 to 5 and 7 and leaves other modes without per-code handling.
    */
   public static final byte KIND_COUNT = 9;
   public static final byte KIND_0 = 0;
   /**
    * The KIND0_ANIM values run from 0 to 69 and then jump to 86 to 92. In Walker's mode-0 branch,
    * codes 69 to 85 bypass all per-code handling, 86 to 88 get fixed offsets, and 89 and above get
    * zero offsets.
    */
   public static final byte KIND0_ANIM_0 = 0;
   public static final byte KIND0_ANIM_1 = 1;
   public static final byte KIND0_ANIM_2 = 2;
   public static final byte KIND0_ANIM_3 = 3;
   public static final byte KIND0_ANIM_4 = 4;
   public static final byte KIND0_ANIM_5 = 5;
   public static final byte KIND0_ANIM_6 = 6;
   public static final byte KIND0_ANIM_7 = 7;
   public static final byte KIND0_ANIM_8 = 8;
   public static final byte KIND0_ANIM_9 = 9;
   public static final byte KIND0_ANIM_10 = 10;
   public static final byte KIND0_ANIM_11 = 11;
   public static final byte KIND0_ANIM_12 = 12;
   public static final byte KIND0_ANIM_13 = 13;
   public static final byte KIND0_ANIM_14 = 14;
   public static final byte KIND0_ANIM_15 = 15;
   public static final byte KIND0_ANIM_16 = 16;
   public static final byte KIND0_ANIM_17 = 17;
   public static final byte KIND0_ANIM_18 = 18;
   public static final byte KIND0_ANIM_19 = 19;
   public static final byte KIND0_ANIM_20 = 20;
   public static final byte KIND0_ANIM_21 = 21;
   public static final byte KIND0_ANIM_22 = 22;
   public static final byte KIND0_ANIM_23 = 23;
   public static final byte KIND0_ANIM_24 = 24;
   public static final byte KIND0_ANIM_25 = 25;
   public static final byte KIND0_ANIM_26 = 26;
   public static final byte KIND0_ANIM_27 = 27;
   public static final byte KIND0_ANIM_28 = 28;
   public static final byte KIND0_ANIM_29 = 29;
   public static final byte KIND0_ANIM_30 = 30;
   public static final byte KIND0_ANIM_31 = 31;
   public static final byte KIND0_ANIM_32 = 32;
   public static final byte KIND0_ANIM_33 = 33;
   public static final byte KIND0_ANIM_34 = 34;
   public static final byte KIND0_ANIM_35 = 35;
   public static final byte KIND0_ANIM_36 = 36;
   public static final byte KIND0_ANIM_37 = 37;
   public static final byte KIND0_ANIM_38 = 38;
   public static final byte KIND0_ANIM_39 = 39;
   public static final byte KIND0_ANIM_40 = 40;
   public static final byte KIND0_ANIM_41 = 41;
   public static final byte KIND0_ANIM_42 = 42;
   public static final byte KIND0_ANIM_43 = 43;
   public static final byte KIND0_ANIM_44 = 44;
   public static final byte KIND0_ANIM_45 = 45;
   public static final byte KIND0_ANIM_46 = 46;
   public static final byte KIND0_ANIM_47 = 47;
   public static final byte KIND0_ANIM_48 = 48;
   public static final byte KIND0_ANIM_49 = 49;
   public static final byte KIND0_ANIM_50 = 50;
   public static final byte KIND0_ANIM_51 = 51;
   public static final byte KIND0_ANIM_52 = 52;
   public static final byte KIND0_ANIM_53 = 53;
   public static final byte KIND0_ANIM_54 = 54;
   public static final byte KIND0_ANIM_55 = 55;
   public static final byte KIND0_ANIM_56 = 56;
   public static final byte KIND0_ANIM_57 = 57;
   public static final byte KIND0_ANIM_58 = 58;
   public static final byte KIND0_ANIM_59 = 59;
   public static final byte KIND0_ANIM_60 = 60;
   public static final byte KIND0_ANIM_61 = 61;
   public static final byte KIND0_ANIM_62 = 62;
   public static final byte KIND0_ANIM_63 = 63;
   public static final byte KIND0_ANIM_64 = 64;
   public static final byte KIND0_ANIM_65 = 65;
   public static final byte KIND0_ANIM_66 = 66;
   public static final byte KIND0_ANIM_67 = 67;
   public static final byte KIND0_ANIM_68 = 68;
   public static final byte KIND0_ANIM_69 = 69;
   public static final byte KIND0_ANIM_86 = 86;
   public static final byte KIND0_ANIM_87 = 87;
   public static final byte KIND0_ANIM_88 = 88;
   public static final byte KIND0_ANIM_89 = 89;
   public static final byte KIND0_ANIM_90 = 90;
   public static final byte KIND0_ANIM_91 = 91;
   public static final byte KIND0_ANIM_92 = 92;
   public static final byte KIND_1 = 1;
   /**
    * The KIND1_ANIM values are the first eight codes of each 13-code block (0–7, 13–20, 26–33,
    * 39–46) plus 68. Walker's mode 1 gives code 68 a step interval of 3.
    */
   public static final byte KIND1_ANIM_0 = 0;
   public static final byte KIND1_ANIM_1 = 1;
   public static final byte KIND1_ANIM_2 = 2;
   public static final byte KIND1_ANIM_3 = 3;
   public static final byte KIND1_ANIM_4 = 4;
   public static final byte KIND1_ANIM_5 = 5;
   public static final byte KIND1_ANIM_6 = 6;
   public static final byte KIND1_ANIM_7 = 7;
   public static final byte KIND1_ANIM_13 = 13;
   public static final byte KIND1_ANIM_14 = 14;
   public static final byte KIND1_ANIM_15 = 15;
   public static final byte KIND1_ANIM_16 = 16;
   public static final byte KIND1_ANIM_17 = 17;
   public static final byte KIND1_ANIM_18 = 18;
   public static final byte KIND1_ANIM_19 = 19;
   public static final byte KIND1_ANIM_20 = 20;
   public static final byte KIND1_ANIM_26 = 26;
   public static final byte KIND1_ANIM_27 = 27;
   public static final byte KIND1_ANIM_28 = 28;
   public static final byte KIND1_ANIM_29 = 29;
   public static final byte KIND1_ANIM_30 = 30;
   public static final byte KIND1_ANIM_31 = 31;
   public static final byte KIND1_ANIM_32 = 32;
   public static final byte KIND1_ANIM_33 = 33;
   public static final byte KIND1_ANIM_39 = 39;
   public static final byte KIND1_ANIM_40 = 40;
   public static final byte KIND1_ANIM_41 = 41;
   public static final byte KIND1_ANIM_42 = 42;
   public static final byte KIND1_ANIM_43 = 43;
   public static final byte KIND1_ANIM_44 = 44;
   public static final byte KIND1_ANIM_45 = 45;
   public static final byte KIND1_ANIM_46 = 46;
   public static final byte KIND1_ANIM_68 = 68;
   public static final byte KIND_2 = 2;
   /**
    * The KIND2_ANIM values run from 0 to 11. In Walker, mode 2 uses a step interval of 2 for codes
    * 1 to 3 and 5 to 7, and updateState treats finished codes 0 to 4 and 5 to 7 differently.
    */
   public static final byte KIND2_ANIM_0 = 0;
   public static final byte KIND2_ANIM_1 = 1;
   public static final byte KIND2_ANIM_2 = 2;
   public static final byte KIND2_ANIM_3 = 3;
   public static final byte KIND2_ANIM_4 = 4;
   public static final byte KIND2_ANIM_5 = 5;
   public static final byte KIND2_ANIM_6 = 6;
   public static final byte KIND2_ANIM_7 = 7;
   public static final byte KIND2_ANIM_8 = 8;
   public static final byte KIND2_ANIM_9 = 9;
   public static final byte KIND2_ANIM_10 = 10;
   public static final byte KIND2_ANIM_11 = 11;
   public static final byte KIND_3 = 3;
   /**
    * The KIND3_ANIM values run continuously from 0 to 44. The codes in Walker's mode-3 offset
    * table all lie inside this range.
    */
   public static final byte KIND3_ANIM_0 = 0;
   public static final byte KIND3_ANIM_1 = 1;
   public static final byte KIND3_ANIM_2 = 2;
   public static final byte KIND3_ANIM_3 = 3;
   public static final byte KIND3_ANIM_4 = 4;
   public static final byte KIND3_ANIM_5 = 5;
   public static final byte KIND3_ANIM_6 = 6;
   public static final byte KIND3_ANIM_7 = 7;
   public static final byte KIND3_ANIM_8 = 8;
   public static final byte KIND3_ANIM_9 = 9;
   public static final byte KIND3_ANIM_10 = 10;
   public static final byte KIND3_ANIM_11 = 11;
   public static final byte KIND3_ANIM_12 = 12;
   public static final byte KIND3_ANIM_13 = 13;
   public static final byte KIND3_ANIM_14 = 14;
   public static final byte KIND3_ANIM_15 = 15;
   public static final byte KIND3_ANIM_16 = 16;
   public static final byte KIND3_ANIM_17 = 17;
   public static final byte KIND3_ANIM_18 = 18;
   public static final byte KIND3_ANIM_19 = 19;
   public static final byte KIND3_ANIM_20 = 20;
   public static final byte KIND3_ANIM_21 = 21;
   public static final byte KIND3_ANIM_22 = 22;
   public static final byte KIND3_ANIM_23 = 23;
   public static final byte KIND3_ANIM_24 = 24;
   public static final byte KIND3_ANIM_25 = 25;
   public static final byte KIND3_ANIM_26 = 26;
   public static final byte KIND3_ANIM_27 = 27;
   public static final byte KIND3_ANIM_28 = 28;
   public static final byte KIND3_ANIM_29 = 29;
   public static final byte KIND3_ANIM_30 = 30;
   public static final byte KIND3_ANIM_31 = 31;
   public static final byte KIND3_ANIM_32 = 32;
   public static final byte KIND3_ANIM_33 = 33;
   public static final byte KIND3_ANIM_34 = 34;
   public static final byte KIND3_ANIM_35 = 35;
   public static final byte KIND3_ANIM_36 = 36;
   public static final byte KIND3_ANIM_37 = 37;
   public static final byte KIND3_ANIM_38 = 38;
   public static final byte KIND3_ANIM_39 = 39;
   public static final byte KIND3_ANIM_40 = 40;
   public static final byte KIND3_ANIM_41 = 41;
   public static final byte KIND3_ANIM_42 = 42;
   public static final byte KIND3_ANIM_43 = 43;
   public static final byte KIND3_ANIM_44 = 44;
   public static final byte KIND_4 = 4;
   public static final byte KIND4_ANIM_0 = 0;
   public static final byte KIND4_ANIM_1 = 1;
   public static final byte KIND4_ANIM_2 = 2;
   public static final byte KIND4_ANIM_3 = 3;
   public static final byte KIND4_ANIM_4 = 4;
   public static final byte KIND4_ANIM_5 = 5;
   public static final byte KIND4_ANIM_6 = 6;
   public static final byte KIND4_ANIM_7 = 7;
   public static final byte KIND4_ANIM_8 = 8;
   public static final byte KIND4_ANIM_9 = 9;
   public static final byte KIND4_ANIM_10 = 10;
   public static final byte KIND4_ANIM_11 = 11;
   public static final byte KIND4_ANIM_12 = 12;
   public static final byte KIND4_ANIM_13 = 13;
   public static final byte KIND4_ANIM_14 = 14;
   public static final byte KIND4_ANIM_15 = 15;
   public static final byte KIND4_ANIM_16 = 16;
   public static final byte KIND4_ANIM_17 = 17;
   public static final byte KIND4_ANIM_18 = 18;
   public static final byte KIND4_ANIM_19 = 19;
   public static final byte KIND_5 = 5;
   /**
    * The KIND5_ANIM values run from 0 to 12. The codes 1, 4, 7 and 10 in Walker's mode-5 offset
    * table fall inside this range.
    */
   public static final byte KIND5_ANIM_0 = 0;
   public static final byte KIND5_ANIM_1 = 1;
   public static final byte KIND5_ANIM_2 = 2;
   public static final byte KIND5_ANIM_3 = 3;
   public static final byte KIND5_ANIM_4 = 4;
   public static final byte KIND5_ANIM_5 = 5;
   public static final byte KIND5_ANIM_6 = 6;
   public static final byte KIND5_ANIM_7 = 7;
   public static final byte KIND5_ANIM_8 = 8;
   public static final byte KIND5_ANIM_9 = 9;
   public static final byte KIND5_ANIM_10 = 10;
   public static final byte KIND5_ANIM_11 = 11;
   public static final byte KIND5_ANIM_12 = 12;
   public static final byte KIND_6 = 6;
   public static final byte KIND6_ANIM_0 = 0;
   public static final byte KIND6_ANIM_1 = 1;
   public static final byte KIND6_ANIM_2 = 2;
   public static final byte KIND6_ANIM_3 = 3;
   public static final byte KIND6_ANIM_4 = 4;
   public static final byte KIND_7 = 7;
   public static final byte KIND_8 = 8;
   /**
    * Both scales are powers of two, 2^13 and 2^14, so 16384 is exactly twice 8192.
    */
   public static final int SCALE_8192 = 8192;
   public static final int SCALE_16384 = 16384;
   /**
    * The angles are ints in degrees at quarter-turn steps: 90, 180 and 270.
    */
   public static final int ANGLE_90 = 90;
   public static final int ANGLE_180 = 180;
   public static final int ANGLE_270 = 270;
   /**
    * The PARAM values are ints except PARAM_3, which is a byte. Java widens a byte to int in
    * arithmetic, so the mix does not change results.
    */
   public static final int PARAM_1 = 1;
   public static final int PARAM_6 = 6;
   public static final int PARAM_2 = 2;
   public static final int PARAM_5 = 5;
   public static final int PARAM_22 = 22;
   public static final int PARAM_21 = 21;
   public static final int PARAM_20 = 20;
   public static final byte PARAM_3 = 3;
}
