/*
 * Collects named int constants: a grid of literal values keyed by letter and suffix, then names
 * whose values come from R.id of the imported base package. Callers reference a value by the field
 * name here. The literal fields are compile-time constants that javac copies into callers, so a
 * changed value reaches them only after they are recompiled.
 */
package app.friends;

import ru.dalvalio.android4.base.R;

/**
 * Upper-case letters A to W have base, 0, 1 and 2 fields, X to Z have no 2 field, and each
 * lower-case letter has all four.
 */
public final class ViewIdTable {
   /**
    * The literal values are used exactly as written; nothing here derives or checks them.
    */
   public static final int viewA = 2131296447;

   public static final int viewA0 = 2131296606;

   public static final int viewA1 = 2131296781;

   public static final int viewA2 = 2131296974;

   public static final int viewB = 2131296448;

   public static final int viewB0 = 2131296613;

   public static final int viewB1 = 2131296782;

   public static final int viewB2 = 2131296975;

   public static final int viewC = 2131296449;

   public static final int viewC0 = 2131296614;

   public static final int viewC1 = 2131296784;

   public static final int viewC2 = 2131296977;

   public static final int viewD = 2131296450;

   public static final int viewD0 = 2131296616;

   public static final int viewD1 = 2131296786;

   public static final int viewD2 = 2131296978;

   public static final int viewE = 2131296451;

   public static final int viewE0 = 2131296617;

   public static final int viewE1 = 2131296788;

   public static final int viewE2 = 2131296979;

   public static final int viewF = 2131296452;

   public static final int viewF0 = 2131296621;

   public static final int viewF1 = 2131296789;

   public static final int viewF2 = 2131296982;

   public static final int viewG = 2131296453;

   public static final int viewG0 = 2131296622;

   public static final int viewG1 = 2131296790;

   public static final int viewG2 = 2131296984;

   public static final int viewH = 2131296455;

   public static final int viewH0 = 2131296623;

   public static final int viewH1 = 2131296791;

   public static final int viewH2 = 2131296993;

   public static final int viewI = 2131296463;

   public static final int viewI0 = 2131296647;

   public static final int viewI1 = 2131296793;

   public static final int viewI2 = 2131296995;

   public static final int viewJ = 2131296464;

   public static final int viewJ0 = 2131296648;

   public static final int viewJ1 = 2131296795;

   public static final int viewJ2 = 2131296996;

   public static final int viewK = 2131296473;

   public static final int viewK0 = 2131296651;

   public static final int viewK1 = 2131296796;

   public static final int viewK2 = 2131296997;

   public static final int viewL = 2131296475;

   public static final int viewL0 = 2131296653;

   public static final int viewL1 = 2131296798;

   public static final int viewL2 = 2131296999;

   public static final int viewM = 2131296480;

   public static final int viewM0 = 2131296654;

   public static final int viewM1 = 2131296806;

   public static final int viewM2 = 2131297000;

   public static final int viewN = 2131296483;

   public static final int viewN0 = 2131296655;

   public static final int viewN1 = 2131296809;

   public static final int viewN2 = 2131297001;

   public static final int viewO = 2131296491;

   public static final int viewO0 = 2131296656;

   public static final int viewO1 = 2131296810;

   public static final int viewO2 = 2131297002;

   public static final int viewP = 2131296496;

   public static final int viewP0 = 2131296659;

   public static final int viewP1 = 2131296823;

   public static final int viewP2 = 2131297003;

   public static final int viewQ = 2131296499;

   public static final int viewQ0 = 2131296660;

   public static final int viewQ1 = 2131296825;

   public static final int viewQ2 = 2131297004;

   public static final int viewR = 2131296501;

   public static final int viewR0 = 2131296661;

   public static final int viewR1 = 2131296828;

   public static final int viewR2 = 2131297005;

   public static final int viewS = 2131296502;

   public static final int viewS0 = 2131296662;

   public static final int viewS1 = 2131296835;

   public static final int viewS2 = 2131297006;

   public static final int viewT = 2131296503;

   public static final int viewT0 = 2131296663;

   public static final int viewT1 = 2131296841;

   public static final int viewT2 = 2131297007;

   public static final int viewU = 2131296504;

   public static final int viewU0 = 2131296664;

   public static final int viewU1 = 2131296842;

   public static final int viewU2 = 2131297008;

   public static final int viewV = 2131296505;

   public static final int viewV0 = 2131296665;

   public static final int viewV1 = 2131296844;

   public static final int viewV2 = 2131297009;

   public static final int viewW = 2131296506;

   public static final int viewW0 = 2131296666;

   public static final int viewW1 = 2131296845;

   public static final int viewW2 = 2131297010;

   /**
    * X, Y and Z stop at suffix 1, so viewX2, viewY2 and viewZ2 don't exist and referring to them
    * fails to compile.
    */
   public static final int viewX = 2131296507;

   public static final int viewX0 = 2131296667;

   public static final int viewX1 = 2131296881;

   public static final int viewY = 2131296508;

   public static final int viewY0 = 2131296669;

   public static final int viewY1 = 2131296891;

   public static final int viewZ = 2131296509;

   public static final int viewZ0 = 2131296671;

   public static final int viewZ1 = 2131296911;

   /**
    * Lower-case letters are spelled viewLowerA and so on, each with base, 0, 1 and 2 fields.
    */
   public static final int viewLowerA = 2131296260;

   public static final int viewLowerA0 = 2131296514;

   public static final int viewLowerA1 = 2131296672;

   public static final int viewLowerA2 = 2131296929;

   public static final int viewLowerB = 2131296262;

   public static final int viewLowerB0 = 2131296520;

   public static final int viewLowerB1 = 2131296673;

   public static final int viewLowerB2 = 2131296930;

   public static final int viewLowerC = 2131296266;

   public static final int viewLowerC0 = 2131296521;

   public static final int viewLowerC1 = 2131296678;

   public static final int viewLowerC2 = 2131296932;

   public static final int viewLowerD = 2131296274;

   public static final int viewLowerD0 = 2131296524;

   public static final int viewLowerD1 = 2131296679;

   public static final int viewLowerD2 = 2131296933;

   public static final int viewLowerE = 2131296310;

   public static final int viewLowerE0 = 2131296526;

   public static final int viewLowerE1 = 2131296719;

   public static final int viewLowerE2 = 2131296934;

   public static final int viewLowerF = 2131296345;

   public static final int viewLowerF0 = 2131296530;

   public static final int viewLowerF1 = 2131296724;

   public static final int viewLowerF2 = 2131296935;

   public static final int viewLowerG = 2131296356;

   public static final int viewLowerG0 = 2131296531;

   public static final int viewLowerG1 = 2131296725;

   public static final int viewLowerG2 = 2131296936;

   public static final int viewLowerH = 2131296370;

   public static final int viewLowerH0 = 2131296533;

   public static final int viewLowerH1 = 2131296726;

   public static final int viewLowerH2 = 2131296937;

   public static final int viewLowerI = 2131296374;

   public static final int viewLowerI0 = 2131296542;

   public static final int viewLowerI1 = 2131296727;

   public static final int viewLowerI2 = 2131296938;

   public static final int viewLowerJ = 2131296375;

   public static final int viewLowerJ0 = 2131296543;

   public static final int viewLowerJ1 = 2131296728;

   public static final int viewLowerJ2 = 2131296939;

   public static final int viewLowerK = 2131296376;

   public static final int viewLowerK0 = 2131296545;

   public static final int viewLowerK1 = 2131296729;

   public static final int viewLowerK2 = 2131296940;

   public static final int viewLowerL = 2131296377;

   public static final int viewLowerL0 = 2131296546;

   public static final int viewLowerL1 = 2131296739;

   public static final int viewLowerL2 = 2131296941;

   public static final int viewLowerM = 2131296378;

   public static final int viewLowerM0 = 2131296547;

   public static final int viewLowerM1 = 2131296742;

   public static final int viewLowerM2 = 2131296942;

   public static final int viewLowerN = 2131296386;

   public static final int viewLowerN0 = 2131296549;

   public static final int viewLowerN1 = 2131296743;

   public static final int viewLowerN2 = 2131296943;

   public static final int viewLowerO = 2131296400;

   public static final int viewLowerO0 = 2131296552;

   public static final int viewLowerO1 = 2131296744;

   public static final int viewLowerO2 = 2131296944;

   public static final int viewLowerP = 2131296401;

   public static final int viewLowerP0 = 2131296556;

   public static final int viewLowerP1 = 2131296749;

   public static final int viewLowerP2 = 2131296945;

   public static final int viewLowerQ = 2131296415;

   public static final int viewLowerQ0 = 2131296557;

   public static final int viewLowerQ1 = 2131296755;

   public static final int viewLowerQ2 = 2131296947;

   public static final int viewLowerR = 2131296416;

   public static final int viewLowerR0 = 2131296558;

   public static final int viewLowerR1 = 2131296756;

   public static final int viewLowerR2 = 2131296949;

   public static final int viewLowerS = 2131296427;

   public static final int viewLowerS0 = 2131296561;

   public static final int viewLowerS1 = 2131296765;

   public static final int viewLowerS2 = 2131296952;

   public static final int viewLowerT = 2131296432;

   public static final int viewLowerT0 = 2131296562;

   public static final int viewLowerT1 = 2131296766;

   public static final int viewLowerT2 = 2131296953;

   public static final int viewLowerU = 2131296438;

   public static final int viewLowerU0 = 2131296563;

   public static final int viewLowerU1 = 2131296770;

   public static final int viewLowerU2 = 2131296954;

   public static final int viewLowerV = 2131296440;

   public static final int viewLowerV0 = 2131296572;

   public static final int viewLowerV1 = 2131296771;

   public static final int viewLowerV2 = 2131296955;

   public static final int viewLowerW = 2131296442;

   public static final int viewLowerW0 = 2131296575;

   public static final int viewLowerW1 = 2131296775;

   public static final int viewLowerW2 = 2131296965;

   public static final int viewLowerX = 2131296443;

   public static final int viewLowerX0 = 2131296583;

   public static final int viewLowerX1 = 2131296776;

   public static final int viewLowerX2 = 2131296966;

   public static final int viewLowerY = 2131296445;

   public static final int viewLowerY0 = 2131296586;

   public static final int viewLowerY1 = 2131296777;

   public static final int viewLowerY2 = 2131296969;

   public static final int viewLowerZ = 2131296446;

   public static final int viewLowerZ0 = 2131296588;

   public static final int viewLowerZ1 = 2131296780;

   public static final int viewLowerZ2 = 2131296972;

   // The named view ids the code looks up.
   public static final int cancel_button = R.id.cancel_button;
   /**
    * Each of these takes its value from the R.id field of the same name, so the number is set in R
    * and not here.
    */
   public static final int caption = R.id.caption;
   public static final int clearButton = R.id.clearButton;
   public static final int comment = R.id.comment;
   public static final int edit_text = R.id.edit_text;
   /**
    * filterEdit and filter_edit read two different R.id fields; this class does not make one an
    * alias of the other.
    */
   public static final int filterEdit = R.id.filterEdit;
   public static final int filter_edit = R.id.filter_edit;
   public static final int input_status = R.id.input_status;
   /**
    * edit_text, input_text and voice_text likewise each read their own R.id field.
    */
   public static final int input_text = R.id.input_text;
   public static final int list = R.id.list;
   public static final int phraseInput = R.id.phraseInput;
   public static final int popoverRoot = R.id.popoverRoot;
   public static final int progress = R.id.progress;
   public static final int sbRef = R.id.sbRef;
   public static final int searchInput = R.id.searchInput;
   public static final int sendButton = R.id.sendButton;
   public static final int status_icon = R.id.status_icon;
   public static final int submit_button = R.id.submit_button;
   public static final int title = R.id.title;
   public static final int value = R.id.value;
   public static final int voice_cancel = R.id.voice_cancel;
   public static final int voice_send = R.id.voice_send;
   public static final int voice_text = R.id.voice_text;
   public static final int web_container = R.id.web_container;
}
