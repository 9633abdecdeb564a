/*
 * Groups named int constants, one per upper-case and lower-case letter with numbered variants, so
 * callers can refer to each value by name. The fields are compile-time constants, so javac copies
 * their values into the classes that use them, and a changed value takes effect there only once
 * those classes are recompiled.
 */
package app.friends;

/**
 * Final with static fields only. Letters A to K have base, 0 and 1 fields, L to Z have only base
 * and 0, and every lower-case letter has base, 0 and 1.
 */
public final class ResourceIdsA {
   /**
    * Values are used exactly as written; nothing in this class computes or checks them.
    */
   public static final int resA = 2131230988;

   public static final int resA0 = 2131231156;

   public static final int resA1 = 2131231316;

   public static final int resB = 2131230997;

   public static final int resB0 = 2131231157;

   public static final int resB1 = 2131231317;

   public static final int resC = 2131230999;

   public static final int resC0 = 2131231158;

   public static final int resC1 = 2131231318;

   public static final int resD = 2131231004;

   public static final int resD0 = 2131231159;

   public static final int resD1 = 2131231319;

   public static final int resE = 2131231008;

   public static final int resE0 = 2131231174;

   public static final int resE1 = 2131231320;

   public static final int resF = 2131231010;

   public static final int resF0 = 2131231175;

   public static final int resF1 = 2131231321;

   public static final int resG = 2131231015;

   public static final int resG0 = 2131231176;

   public static final int resG1 = 2131231322;

   public static final int resH = 2131231016;

   public static final int resH0 = 2131231177;

   public static final int resH1 = 2131231323;

   public static final int resI = 2131231017;

   public static final int resI0 = 2131231178;

   public static final int resI1 = 2131231326;

   public static final int resJ = 2131231018;

   public static final int resJ0 = 2131231181;

   public static final int resJ1 = 2131231328;

   public static final int resK = 2131231019;

   public static final int resK0 = 2131231182;

   public static final int resK1 = 2131231329;

   /**
    * From L on, upper-case letters stop at the 0 variant: there are no fields resL1 to resZ1, so a
    * reference to one fails to compile.
    */
   public static final int resL = 2131231020;

   public static final int resL0 = 2131231183;

   public static final int resM = 2131231021;

   public static final int resM0 = 2131231191;

   public static final int resN = 2131231023;

   public static final int resN0 = 2131231192;

   public static final int resO = 2131231029;

   public static final int resO0 = 2131231193;

   public static final int resP = 2131231032;

   public static final int resP0 = 2131231194;

   public static final int resQ = 2131231033;

   public static final int resQ0 = 2131231195;

   public static final int resR = 2131231034;

   public static final int resR0 = 2131231196;

   public static final int resS = 2131231035;

   public static final int resS0 = 2131231197;

   public static final int resT = 2131231036;

   public static final int resT0 = 2131231198;

   public static final int resU = 2131231037;

   public static final int resU0 = 2131231199;

   public static final int resV = 2131231038;

   public static final int resV0 = 2131231200;

   public static final int resW = 2131231039;

   public static final int resW0 = 2131231201;

   public static final int resX = 2131231054;

   public static final int resX0 = 2131231202;

   public static final int resY = 2131231055;

   public static final int resY0 = 2131231203;

   public static final int resZ = 2131231056;

   public static final int resZ0 = 2131231204;

   /**
    * The lower-case set is spelled resLowerA and so on, and each letter from a to z has base, 0
    * and 1 fields.
    */
   public static final int resLowerA = 2131230859;

   public static final int resLowerA0 = 2131231057;

   public static final int resLowerA1 = 2131231205;

   public static final int resLowerB = 2131230860;

   public static final int resLowerB0 = 2131231058;

   public static final int resLowerB1 = 2131231206;

   public static final int resLowerC = 2131230861;

   public static final int resLowerC0 = 2131231059;

   public static final int resLowerC1 = 2131231207;

   public static final int resLowerD = 2131230862;

   public static final int resLowerD0 = 2131231060;

   public static final int resLowerD1 = 2131231208;

   public static final int resLowerE = 2131230863;

   public static final int resLowerE0 = 2131231082;

   public static final int resLowerE1 = 2131231209;

   public static final int resLowerF = 2131230864;

   public static final int resLowerF0 = 2131231083;

   public static final int resLowerF1 = 2131231210;

   public static final int resLowerG = 2131230865;

   public static final int resLowerG0 = 2131231096;

   public static final int resLowerG1 = 2131231211;

   public static final int resLowerH = 2131230866;

   public static final int resLowerH0 = 2131231097;

   public static final int resLowerH1 = 2131231212;

   public static final int resLowerI = 2131230867;

   public static final int resLowerI0 = 2131231098;

   public static final int resLowerI1 = 2131231213;

   public static final int resLowerJ = 2131230957;

   public static final int resLowerJ0 = 2131231099;

   public static final int resLowerJ1 = 2131231214;

   public static final int resLowerK = 2131230958;

   public static final int resLowerK0 = 2131231100;

   public static final int resLowerK1 = 2131231215;

   public static final int resLowerL = 2131230959;

   public static final int resLowerL0 = 2131231101;

   public static final int resLowerL1 = 2131231216;

   public static final int resLowerM = 2131230960;

   public static final int resLowerM0 = 2131231102;

   public static final int resLowerM1 = 2131231217;

   public static final int resLowerN = 2131230961;

   public static final int resLowerN0 = 2131231103;

   public static final int resLowerN1 = 2131231253;

   public static final int resLowerO = 2131230962;

   public static final int resLowerO0 = 2131231115;

   public static final int resLowerO1 = 2131231254;

   public static final int resLowerP = 2131230963;

   public static final int resLowerP0 = 2131231116;

   public static final int resLowerP1 = 2131231255;

   public static final int resLowerQ = 2131230964;

   public static final int resLowerQ0 = 2131231117;

   public static final int resLowerQ1 = 2131231306;

   public static final int resLowerR = 2131230965;

   public static final int resLowerR0 = 2131231118;

   public static final int resLowerR1 = 2131231307;

   public static final int resLowerS = 2131230966;

   public static final int resLowerS0 = 2131231119;

   public static final int resLowerS1 = 2131231308;

   public static final int resLowerT = 2131230967;

   public static final int resLowerT0 = 2131231120;

   public static final int resLowerT1 = 2131231309;

   public static final int resLowerU = 2131230968;

   public static final int resLowerU0 = 2131231121;

   public static final int resLowerU1 = 2131231310;

   public static final int resLowerV = 2131230970;

   public static final int resLowerV0 = 2131231122;

   public static final int resLowerV1 = 2131231311;

   public static final int resLowerW = 2131230971;

   public static final int resLowerW0 = 2131231132;

   public static final int resLowerW1 = 2131231312;

   public static final int resLowerX = 2131230983;

   public static final int resLowerX0 = 2131231133;

   public static final int resLowerX1 = 2131231313;

   public static final int resLowerY = 2131230984;

   public static final int resLowerY0 = 2131231147;

   public static final int resLowerY1 = 2131231314;

   public static final int resLowerZ = 2131230985;

   public static final int resLowerZ0 = 2131231148;

   public static final int resLowerZ1 = 2131231315;
}
