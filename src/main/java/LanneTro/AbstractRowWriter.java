/*
 * execute picks a schema name from the storage driver's entries, rewrites the parsed statement
 * with it, runs it and wraps the QueryResult. writeResult then drives writeRows, which sends
 * column metadata, streams every row through writeRowsBatch and ends with writeBlock.
 * writeColumnMetadata caches each column's type, length, scale, precision and name in the
 * protected arrays, and row encoding reads them back, so metadata must be written first for the
 * same column set. Every send goes through readFlag, writeFlag or writeBooleanFlag, which hand the
 * MessageBuffer's bytes to the sender and reset it, so one buffer serves a whole result.
 */
package LanneTro;

import java.io.IOException;

/**
 * Base for writers that turn a query result into a framed token stream: column metadata first,
 * then one row token per row, then a done token, sent through a TransportHandler in chunks.
 */
public abstract class AbstractRowWriter {

    public static final short COLUMN_TYPE_3=3;
    public static final short COLUMN_TYPE_5=5;
    public static final short COLUMN_TYPE_8=8;
    public static final short COLUMN_TYPE_9=9;
    public static final short COLUMN_TYPE_10=10;
    public static final short COLUMN_TYPE_11=11;
    public static final short COLUMN_TYPE_13=13;
    public static final short COLUMN_TYPE_26=26;
    public static final short COLUMN_TYPE_27=27;
    public static final short COLUMN_TYPE_28=28;
    public static final short COLUMN_TYPE_29=29;
    public static final short COLUMN_TYPE_30=30;
    public static final short COLUMN_TYPE_31=31;
    public static final short COLUMN_TYPE_32=32;
    public static final short COLUMN_TYPE_33=33;
    public static final short COLUMN_TYPE_35=35;
    public static final short COLUMN_TYPE_36=36;
    public static final short COLUMN_TYPE_38=38;
    public static final short COLUMN_TYPE_40=40;
    public static final short COLUMN_TYPE_41=41;
    public static final short COLUMN_TYPE_42=42;
    public static final short COLUMN_TYPE_43=43;
    public static final short COLUMN_TYPE_44=44;
    public static final short COLUMN_TYPE_45=45;
    public static final short COLUMN_TYPE_46=46;
    public static final short COLUMN_TYPE_48=48;
    public static final short COLUMN_TYPE_49=49;
    public static final short COLUMN_TYPE_50=50;
    public static final short COLUMN_TYPE_51=51;
    public static final short COLUMN_TYPE_52=52;
    public static final short COLUMN_TYPE_57=57;
    public static final short COLUMN_TYPE_59=59;
    public static final short COLUMN_TYPE_62=62;
    public static final short COLUMN_TYPE_63=63;
    public static final short COLUMN_TYPE_65=65;
    public static final short COLUMN_TYPE_66=66;
    public static final short COLUMN_TYPE_67=67;
    public static final short COLUMN_TYPE_68=68;
    public static final short COLUMN_TYPE_69=69;
    public static final short COLUMN_TYPE_70=70;
    public static final short COLUMN_TYPE_71=71;
    public static final short COLUMN_TYPE_72=72;
    public static final short COLUMN_TYPE_73=73;
    public static final short COLUMN_TYPE_74=74;
    public static final short COLUMN_TYPE_75=75;
    public static final short COLUMN_TYPE_76=76;
    public static final short COLUMN_TYPE_77=77;
    public static final short COLUMN_TYPE_78=78;
    public static final short COLUMN_TYPE_79=79;
    public static final short COLUMN_TYPE_80=80;
    public static final short COLUMN_TYPE_81=81;
    public static final short COLUMN_TYPE_82=82;
    public static final short COLUMN_TYPE_83=83;
    public static final short COLUMN_TYPE_84=84;
    public static final short COLUMN_TYPE_85=85;
    public static final short COLUMN_TYPE_86=86;
    public static final short COLUMN_TYPE_87=87;
    public static final short COLUMN_TYPE_88=88;
    public static final short COLUMN_TYPE_89=89;
    public static final short COLUMN_TYPE_90=90;
    public static final short COLUMN_TYPE_91=91;
    public static final short COLUMN_TYPE_92=92;
    public static final short COLUMN_TYPE_93=93;
    public static final short COLUMN_TYPE_94=94;
    public static final short COLUMN_TYPE_95=95;
    public static final short COLUMN_TYPE_96=96;
    public static final short COLUMN_TYPE_97=97;
    public static final short COLUMN_TYPE_98=98;
    public static final short COLUMN_TYPE_99=99;
    public static final short COLUMN_TYPE_100=100;
    public static final short COLUMN_TYPE_101=101;
    public static final short COLUMN_TYPE_102=102;
    public static final short COLUMN_TYPE_103=103;
    public static final short COLUMN_TYPE_104=104;
    public static final short COLUMN_TYPE_105=105;
    public static final short COLUMN_TYPE_106=106;
    public static final short COLUMN_TYPE_107=107;
    public static final short COLUMN_TYPE_110=110;
    public static final short COLUMN_TYPE_111=111;
    public static final short COLUMN_TYPE_112=112;
    public static final short COLUMN_TYPE_113=113;
    public static final short COLUMN_TYPE_114=114;
    public static final short COLUMN_TYPE_115=115;
    public static final short COLUMN_TYPE_116=116;
    public static final short COLUMN_TYPE_117=117;
    public static final short COLUMN_TYPE_118=118;
    public static final short COLUMN_TYPE_119=119;
    public static final short COLUMN_TYPE_120=120;
    public static final short COLUMN_TYPE_121=121;
    public static final short COLUMN_TYPE_122=122;
    public static final short COLUMN_TYPE_123=123;
    public static final short COLUMN_TYPE_124=124;
    public static final short COLUMN_TYPE_125=125;
    public static final short COLUMN_TYPE_126=126;
    public static final short COLUMN_TYPE_127=127;
    public static final short COLUMN_TYPE_128=128;
    public static final short COLUMN_TYPE_129=129;
    public static final short COLUMN_TYPE_130=130;
    public static final short COLUMN_TYPE_131=131;
    public static final short COLUMN_TYPE_132=132;
    public static final short COLUMN_TYPE_133=133;
    public static final short COLUMN_TYPE_134=134;
    public static final short COLUMN_TYPE_135=135;
    public static final short COLUMN_TYPE_136=136;
    public static final short COLUMN_TYPE_137=137;
    public static final short COLUMN_TYPE_138=138;
    public static final short COLUMN_TYPE_139=139;
    public static final short COLUMN_TYPE_140=140;
    public static final short COLUMN_TYPE_141=141;
    public static final short COLUMN_TYPE_142=142;
    public static final short COLUMN_TYPE_143=143;
    public static final short COLUMN_TYPE_144=144;
    public static final short COLUMN_TYPE_145=145;
    public static final short COLUMN_TYPE_146=146;
    public static final short COLUMN_TYPE_147=147;
    public static final short COLUMN_TYPE_148=148;
    public static final short COLUMN_TYPE_149=149;
    public static final short COLUMN_TYPE_150=150;
    public static final short COLUMN_TYPE_152=152;
    public static final short COLUMN_TYPE_153=153;
    public static final short COLUMN_TYPE_154=154;
    public static final short COLUMN_TYPE_156=156;
    public static final short COLUMN_TYPE_157=157;
    public static final short COLUMN_TYPE_158=158;
    public static final short COLUMN_TYPE_159=159;
    public static final short COLUMN_TYPE_160=160;
    public static final short COLUMN_TYPE_161=161;
    public static final short COLUMN_TYPE_162=162;
    public static final short COLUMN_TYPE_164=164;
    public static final short COLUMN_TYPE_165=165;
    public static final short COLUMN_TYPE_166=166;
    public static final short COLUMN_TYPE_167=167;
    public static final short COLUMN_TYPE_168=168;
    public static final short COLUMN_TYPE_169=169;
    public static final short COLUMN_TYPE_170=170;
    public static final short COLUMN_TYPE_171=171;
    public static final short COLUMN_TYPE_172=172;
    public static final short COLUMN_TYPE_173=173;
    public static final short COLUMN_TYPE_174=174;
    public static final short COLUMN_TYPE_175=175;
    public static final short COLUMN_TYPE_176=176;
    public static final short COLUMN_TYPE_177=177;
    public static final short COLUMN_TYPE_178=178;
    public static final short COLUMN_TYPE_179=179;
    public static final short COLUMN_TYPE_180=180;
    public static final short COLUMN_TYPE_181=181;
    public static final short COLUMN_TYPE_182=182;
    public static final short COLUMN_TYPE_183=183;
    public static final short COLUMN_TYPE_184=184;
    public static final short COLUMN_TYPE_185=185;
    public static final short COLUMN_TYPE_186=186;
    public static final short COLUMN_TYPE_187=187;
    public static final short COLUMN_TYPE_188=188;
    public static final short COLUMN_TYPE_189=189;
    public static final short COLUMN_TYPE_190=190;
    public static final short COLUMN_TYPE_191=191;
    public static final short COLUMN_TYPE_192=192;
    public static final short COLUMN_TYPE_193=193;
    public static final short COLUMN_TYPE_194=194;
    public static final short COLUMN_TYPE_195=195;
    public static final short COLUMN_TYPE_196=196;
    public static final short COLUMN_TYPE_197=197;
    public static final short COLUMN_TYPE_198=198;
    public static final short COLUMN_TYPE_199=199;
    public static final short COLUMN_TYPE_200=200;
    public static final short COLUMN_TYPE_201=201;
    public static final short COLUMN_TYPE_202=202;
    public static final short COLUMN_TYPE_203=203;
    public static final short COLUMN_TYPE_204=204;
    public static final short COLUMN_TYPE_205=205;
    public static final short COLUMN_TYPE_206=206;
    public static final short COLUMN_TYPE_207=207;
    public static final short COLUMN_TYPE_208=208;
    public static final short COLUMN_TYPE_209=209;
    public static final short COLUMN_TYPE_210=210;
    public static final short COLUMN_TYPE_211=211;
    public static final short COLUMN_TYPE_212=212;
    public static final short COLUMN_TYPE_213=213;
    public static final short COLUMN_TYPE_214=214;
    public static final short COLUMN_TYPE_215=215;
    public static final short COLUMN_TYPE_216=216;
    public static final short COLUMN_TYPE_217=217;
    public static final short COLUMN_TYPE_218=218;
    public static final short COLUMN_TYPE_219=219;
    public static final short COLUMN_TYPE_220=220;
    public static final short COLUMN_TYPE_221=221;
    public static final short COLUMN_TYPE_222=222;
    public static final short COLUMN_TYPE_223=223;
    public static final short COLUMN_TYPE_224=224;
    public static final short COLUMN_TYPE_225=225;
    public static final short COLUMN_TYPE_226=226;
    public static final short COLUMN_TYPE_227=227;
    public static final short COLUMN_TYPE_228=228;
    public static final short COLUMN_TYPE_229=229;
    public static final short COLUMN_TYPE_230=230;
    public static final short COLUMN_TYPE_231=231;
    public static final short COLUMN_TYPE_232=232;
    public static final short COLUMN_TYPE_233=233;
    public static final short COLUMN_TYPE_234=234;
    public static final short COLUMN_TYPE_235=235;
    public static final short COLUMN_TYPE_236=236;
    public static final short COLUMN_TYPE_237=237;
    public static final short COLUMN_TYPE_238=238;
    public static final short COLUMN_TYPE_239=239;
    public static final short COLUMN_TYPE_240=240;
    public static final short COLUMN_TYPE_241=241;
    public static final short COLUMN_TYPE_242=242;
    public static final short COLUMN_TYPE_243=243;
    public static final short COLUMN_TYPE_244=244;
    public static final short COLUMN_TYPE_245=245;
    public static final short COLUMN_TYPE_246=246;
    public static final short COLUMN_TYPE_247=247;
    public static final short COLUMN_TYPE_248=248;
    public static final short COLUMN_TYPE_249=249;
    public static final short COLUMN_TYPE_250=250;

    public static final short COLUMN_TYPE_251=251;
    public static final short COLUMN_TYPE_252=252;
    public static final short COLUMN_TYPE_253=253;
    public static final short COLUMN_TYPE_254=254;
    public static final short COLUMN_TYPE_255=255;
    public static final short COLUMN_TYPE_256=256;
    public static final short COLUMN_TYPE_257=257;
    public static final short COLUMN_TYPE_259=259;
    public static final short COLUMN_TYPE_260=260;
    public static final short COLUMN_TYPE_261=261;
    public static final short COLUMN_TYPE_262=262;
    public static final short COLUMN_TYPE_263=263;
    public static final short COLUMN_TYPE_264=264;
    public static final short COLUMN_TYPE_265=265;
    public static final short COLUMN_TYPE_266=266;
    public static final short COLUMN_TYPE_267=267;
    public static final short COLUMN_TYPE_268=268;
    public static final short COLUMN_TYPE_269=269;
    public static final short COLUMN_TYPE_270=270;
    public static final short COLUMN_TYPE_271=271;
    public static final short COLUMN_TYPE_272=272;
    public static final short COLUMN_TYPE_273=273;
    public static final short COLUMN_TYPE_274=274;
    public static final short COLUMN_TYPE_275=275;
    public static final short COLUMN_TYPE_276=276;
    public static final short COLUMN_TYPE_277=277;
    public static final short COLUMN_TYPE_278=278;
    public static final short COLUMN_TYPE_279=279;
    public static final short COLUMN_TYPE_280=280;
    public static final short COLUMN_TYPE_281=281;
    public static final short COLUMN_TYPE_282=282;
    public static final short COLUMN_TYPE_283=283;
    public static final short COLUMN_TYPE_284=284;
    public static final short COLUMN_TYPE_285=285;
    public static final short COLUMN_TYPE_286=286;
    public static final short COLUMN_TYPE_287=287;
    public static final short COLUMN_TYPE_288=288;
    public static final short COLUMN_TYPE_289=289;
    public static final short COLUMN_TYPE_290=290;
    public static final short COLUMN_TYPE_291=291;
    public static final short COLUMN_TYPE_292=292;
    public static final short COLUMN_TYPE_293=293;
    public static final short COLUMN_TYPE_294=294;
    public static final short COLUMN_TYPE_295=295;
    public static final short COLUMN_TYPE_296=296;
    public static final short COLUMN_TYPE_297=297;
    public static final short COLUMN_TYPE_298=298;
    public static final short COLUMN_TYPE_299=299;
    public static final short COLUMN_TYPE_300=300;
    public static final short COLUMN_TYPE_301=301;
    public static final short COLUMN_TYPE_302=302;
    public static final short COLUMN_TYPE_304=304;
    public static final short COLUMN_TYPE_305=305;
    public static final short COLUMN_TYPE_306=306;
    public static final short COLUMN_TYPE_309=309;
    public static final short COLUMN_TYPE_310=310;
    public static final short COLUMN_TYPE_311=311;
    public static final short COLUMN_TYPE_312=312;
    public static final short COLUMN_TYPE_313=313;
    public static final short COLUMN_TYPE_314=314;
    public static final short COLUMN_TYPE_315=315;
    public static final short COLUMN_TYPE_316=316;
    public static final short COLUMN_TYPE_317=317;
    public static final short COLUMN_TYPE_318=318;
    public static final short COLUMN_TYPE_319=319;
    public static final short COLUMN_TYPE_320=320;
    public static final short COLUMN_TYPE_321=321;
    public static final short COLUMN_TYPE_322=322;
    public static final short COLUMN_TYPE_323=323;
    public static final short COLUMN_TYPE_324=324;
    public static final short COLUMN_TYPE_325=325;
    public static final short COLUMN_TYPE_326=326;
    public static final short COLUMN_TYPE_327=327;
    public static final short COLUMN_TYPE_328=328;
    public static final short COLUMN_TYPE_329=329;
    public static final short COLUMN_TYPE_330=330;
    public static final short COLUMN_TYPE_331=331;
    public static final short COLUMN_TYPE_332=332;
    public static final short COLUMN_TYPE_333=333;
    public static final short COLUMN_TYPE_334=334;
    public static final short COLUMN_TYPE_335=335;
    public static final short COLUMN_TYPE_336=336;
    public static final short COLUMN_TYPE_337=337;
    public static final short COLUMN_TYPE_338=338;
    public static final short COLUMN_TYPE_339=339;
    public static final short COLUMN_TYPE_340=340;
    public static final short COLUMN_TYPE_341=341;
    public static final short COLUMN_TYPE_342=342;
    public static final short COLUMN_TYPE_343=343;
    public static final short COLUMN_TYPE_344=344;
    public static final short COLUMN_TYPE_345=345;
    public static final short COLUMN_TYPE_346=346;
    public static final short COLUMN_TYPE_347=347;
    public static final short COLUMN_TYPE_348=348;
    public static final short COLUMN_TYPE_349=349;
    public static final short COLUMN_TYPE_350=350;
    public static final short COLUMN_TYPE_351=351;
    public static final short COLUMN_TYPE_352=352;
    public static final short COLUMN_TYPE_353=353;
    public static final short COLUMN_TYPE_354=354;
    public static final short COLUMN_TYPE_355=355;
    public static final short COLUMN_TYPE_356=356;
    public static final short COLUMN_TYPE_357=357;
    public static final short COLUMN_TYPE_358=358;
    public static final short COLUMN_TYPE_359=359;
    public static final short COLUMN_TYPE_360=360;
    public static final short COLUMN_TYPE_361=361;
    public static final short COLUMN_TYPE_362=362;
    public static final short COLUMN_TYPE_363=363;
    public static final short COLUMN_TYPE_364=364;
    public static final short COLUMN_TYPE_365=365;
    public static final short COLUMN_TYPE_366=366;

    public static final short COLUMN_TYPE_368=368;
    public static final short COLUMN_TYPE_369=369;
    public static final short COLUMN_TYPE_370=370;
    public static final short COLUMN_TYPE_371=371;
    public static final short COLUMN_TYPE_372=372;
    public static final short COLUMN_TYPE_373=373;
    public static final short COLUMN_TYPE_374=374;
    public static final short COLUMN_TYPE_375=375;
    public static final short COLUMN_TYPE_376=376;
    public static final short COLUMN_TYPE_377=377;
    public static final short COLUMN_TYPE_378=378;
    public static final short COLUMN_TYPE_379=379;
    public static final short COLUMN_TYPE_380=380;
    public static final short COLUMN_TYPE_381=381;
    public static final short COLUMN_TYPE_382=382;
    public static final short COLUMN_TYPE_383=383;

    public static final short COLUMN_TYPE_386=386;
    public static final short COLUMN_TYPE_387=387;
    public static final short COLUMN_TYPE_388=388;
    public static final short COLUMN_TYPE_389=389;
    public static final short COLUMN_TYPE_390=390;
    public static final short COLUMN_TYPE_391=391;
    public static final short COLUMN_TYPE_392=392;
    public static final short COLUMN_TYPE_393=393;
    public static final short COLUMN_TYPE_394=394;
    public static final short COLUMN_TYPE_395=395;
    public static final short COLUMN_TYPE_396=396;
    public static final short COLUMN_TYPE_397=397;
    public static final short COLUMN_TYPE_398=398;
    public static final short COLUMN_TYPE_399=399;
    public static final short COLUMN_TYPE_400=400;
    public static final short COLUMN_TYPE_401=401;
    public static final short COLUMN_TYPE_402=402;
    public static final short COLUMN_TYPE_403=403;
    public static final short COLUMN_TYPE_404=404;
    public static final short COLUMN_TYPE_405=405;
    public static final short COLUMN_TYPE_406=406;
    public static final short COLUMN_TYPE_407=407;
    public static final short COLUMN_TYPE_408=408;
    public static final short COLUMN_TYPE_409=409;
    public static final short COLUMN_TYPE_410=410;
    public static final short COLUMN_TYPE_411=411;
    public static final short COLUMN_TYPE_412=412;
    public static final short COLUMN_TYPE_413=413;
    public static final short COLUMN_TYPE_414=414;
    public static final short COLUMN_TYPE_415=415;
    public static final short COLUMN_TYPE_416=416;
    public static final short COLUMN_TYPE_417=417;
    public static final short COLUMN_TYPE_418=418;
    public static final short COLUMN_TYPE_419=419;
    public static final short COLUMN_TYPE_420=420;
    public static final short COLUMN_TYPE_421=421;
    public static final short COLUMN_TYPE_422=422;
    public static final short COLUMN_TYPE_423=423;
    public static final short COLUMN_TYPE_424=424;
    public static final short COLUMN_TYPE_425=425;
    public static final short COLUMN_TYPE_426=426;
    public static final short COLUMN_TYPE_427=427;
    public static final short COLUMN_TYPE_428=428;
    public static final short COLUMN_TYPE_429=429;
    public static final short COLUMN_TYPE_430=430;
    public static final short COLUMN_TYPE_431=431;
    public static final short COLUMN_TYPE_432=432;
    public static final short COLUMN_TYPE_433=433;

    public static final short COLUMN_TYPE_434=434;
    public static final short COLUMN_TYPE_435=435;
    public static final short COLUMN_TYPE_436=436;
    public static final short COLUMN_TYPE_437=437;
    public static final short COLUMN_TYPE_438=438;
    public static final short COLUMN_TYPE_439=439;
    public static final short COLUMN_TYPE_440=440;
    public static final short COLUMN_TYPE_441=441;
    public static final short COLUMN_TYPE_442=442;
    public static final short COLUMN_TYPE_443=443;
    public static final short COLUMN_TYPE_444=444;
    public static final short COLUMN_TYPE_445=445;
    public static final short COLUMN_TYPE_446=446;
    public static final short COLUMN_TYPE_447=447;
    public static final short COLUMN_TYPE_448=448;
    public static final short COLUMN_TYPE_449=449;
    public static final short COLUMN_TYPE_450=450;
    public static final short COLUMN_TYPE_451=451;
    public static final short COLUMN_TYPE_452=452;
    public static final short COLUMN_TYPE_453=453;
    public static final short COLUMN_TYPE_454=454;
    public static final short COLUMN_TYPE_455=455;
    public static final short COLUMN_TYPE_456=456;
    public static final short COLUMN_TYPE_457=457;
    public static final short COLUMN_TYPE_458=458;
    public static final short COLUMN_TYPE_459=459;
    public static final short COLUMN_TYPE_460=460;
    public static final short COLUMN_TYPE_461=461;
    public static final short COLUMN_TYPE_462=462;
    public static final short COLUMN_TYPE_463=463;
    public static final short COLUMN_TYPE_464=464;
    public static final short COLUMN_TYPE_465=465;
    public static final short COLUMN_TYPE_466=466;
    public static final short COLUMN_TYPE_467=467;
    public static final short COLUMN_TYPE_468=468;
    public static final short COLUMN_TYPE_469=469;
    public static final short COLUMN_TYPE_470=470;
    public static final short COLUMN_TYPE_471=471;
    public static final short COLUMN_TYPE_472=472;
    public static final short COLUMN_TYPE_473=473;
    public static final short COLUMN_TYPE_474=474;
    public static final short COLUMN_TYPE_475=475;
    public static final short COLUMN_TYPE_476=476;
    public static final short COLUMN_TYPE_477=477;
    public static final short COLUMN_TYPE_478=478;
    public static final short COLUMN_TYPE_479=479;

    /**
     * Per-column encoding settings indexed by column position. writeColumnMetadata replaces these
     * arrays on every call and writeRowsBatch reads entry c for column c, so a row write uses
     * whichever metadata was last written on this instance.
     */
    protected byte[] columnTypes;
    protected short[] columnLengths;

    private StatementFactory context;

	/**
	 * Scale and precision are narrowed to byte here and widened back to short for each
	 * TdsCodec.writeValue call.
	 */
	protected byte[] columnScales;

	protected byte[] columnPrecisions;
	protected boolean[] columnNullable;
	/**
	 * Read when a value fails to encode, so the error message can name the column.
	 */
	protected String[] columnNames;



	protected AbstractRowWriter() {}

    /**
     * Concrete writers supply their own row output for a statement and its parameters; the framing
     * helpers below are available to them.
     */
    public abstract void writeRow(TransportHandler sender,SqlStatement statement,Object[] parameters)
            throws ProtocolException;

    /**
     * Does nothing here; subclasses that keep state between results can override it.
     */
    public void reset() throws ProtocolException {}

    /**
     * Writes a complete result: rows through writeRows into a buffer created for this call only,
     * then the done token carrying op and the row count. The boolean selects the pausable mode of
     * writeRowsBatch. For example, a source with three rows in non-pausable mode yields num = 3 in
     * the done token.
     */
    protected void writeResult(TransportHandler sender,
                               ValueSource values, short op,
                               boolean bool) throws ProtocolException {
    	MessageBuffer messageBuffer=new MessageBuffer();
        try {
            int num=writeRows(sender, values, messageBuffer, bool);
            // A cancelled sender gets no done token; the rows already sent stay sent.
            if(!sender.isCancelled()) {
                writeBlock(sender,messageBuffer,op, num);
            }
        }catch (Exception ex){
            // Everything thrown above, including a ProtocolException from writeRows, is rewrapped
            // as a new code 16 exception carrying only ExceptionUtil.messageOf(ex), so the
            // original code is not kept.
            throw new ProtocolException(16,ExceptionUtil.messageOf(ex));
        }
    }
    /**
     * Flushes whatever the buffer holds with value 0 first, so the done token goes out in a send
     * of its own. It then writes the done token with the sender's xid, the constant 16, op and
     * num, and sends it through writeBooleanFlag(true), which passes 3 instead of 0.
     */
    public void writeBlock(TransportHandler sender, MessageBuffer buffer,
                                  short op, int num)
            throws ProtocolException {
        long xid=sender.getXid();
        writeBooleanFlag(sender, (short) 4,buffer,false);
        TdsCodec.writeDone(buffer,xid,(short) 16,op, num);
        writeBooleanFlag(sender,(short) 4,buffer,true);
    }
    /**
     * Sends the metadata, the rows and a trailing flush in that order and returns the count that
     * writeRowsBatch reported; in pausable mode that can be fewer rows than the source holds.
     */
    public int writeRows(TransportHandler sender,
                                ValueSource values,
                                MessageBuffer buffer,
                                boolean bool) throws ProtocolException {
        int count=0;
        try {
            // Clearing the sender's CompactWriter first means writeRowsBatch sees none, so a pause
            // during this call creates a fresh CompactWriter instead of advancing one left over
            // from an earlier result.
            sender.setCompactWriter(null);
            // Must come before the rows because it fills the column arrays that writeRowsBatch
            // encodes with.
            writeColumnMetadata(sender,values.getHeader(),values.getAttributes(),buffer);
            count = writeRowsBatch(sender, values, buffer, bool);
            // Sends whatever is left in the buffer with value 0; after a pausable batch readFlag
            // has already reset the buffer, so this send may carry no bytes.
            if(!sender.isCancelled()) {
                writeFlag(sender, (short) 4,buffer, 0);
            }
        } catch (Exception ex) {
            throw new ProtocolException(16, ExceptionUtil.messageOf(ex));
        }
        return count;
    }
    /**
     * Encodes rows while the source has more. In pausable mode each row goes out through readFlag
     * and a true answer stops the loop; otherwise each row goes out through writeFlag and the loop
     * runs until the source is exhausted. The result counts rows sent in this call, including the
     * row whose send asked for the pause: a pause reported after the second row returns 2.
     */
    public int writeRowsBatch(TransportHandler sender,
                                ValueSource values,
                                MessageBuffer buffer,
                                boolean bool)
            throws ProtocolException {
        long xid=sender.getXid();
        Collation collation=sender.getCollation();
        // The column count comes from the source's attributes, not from the cached arrays; if it
        // exceeds their length the array access fails and the error is rewrapped as code 16.
        int count=0, columnSize=values.getAttributes().length;
        // Set only by readFlag in pausable mode; it stays false in the other mode and when the
        // source runs dry.
        boolean wanna=false;
        // Read once; it is non-null only when the caller left a CompactWriter on the sender, which
        // writeRows never does because it clears it first.
        CompactWriter writer=sender.getCompactWriter();
        try {
            while (values.hasMore()) {
                // The byte -47 is written ahead of each row's values.
                buffer.writeByte(-47);
                for (int c = 0; c < columnSize; c++) {
                    final Object value = values.getValue(c);
                    try {
                        // Uses the settings cached for column c by writeColumnMetadata, with the
                        // sender's xid and collation read once before the loop.
                        TdsCodec.writeValue(buffer, xid,
                                this.columnTypes[c], collation,
                                this.columnLengths[c],
                                (short) this.columnPrecisions[c],(short) this.columnScales[c],
                                value);
                    } catch (Exception ex) {
                        // Builds a message with the column name, its type code, the value's text
                        // or 'null' for a null value, and the cause. The outer catch below catches
                        // this exception as well and rewraps it through ExceptionUtil.messageOf.
                        String message = Messages4.format(
                                "Failed to write the column '{0}', type is {1}, data is '{2}'. Message: {3}",
                                new Object[]{this.columnNames[c], this.columnTypes[c], (value == null ? "null" : value.toString()),
                                ExceptionUtil.messageOf(ex)});
                        throw new ProtocolException(16, message);
                    }
                }
                // The count is bumped before sending in both branches, so it always includes the
                // row just sent.
                if(bool) {
                    count++;
                    // when the sender asks to pause, remember where to continue
                    if(wanna=readFlag(sender,(short) 4,buffer,0)) {
                        // With an existing writer, the rows sent in this call are added to it
                        // through advance and nothing new is stored on the sender.
                        if(writer != null) {
                            writer.advance(count);
                            break;
                        }
                        // Without one, a new CompactWriter holding this writer, the value source
                        // and the row count is stored on the sender, so the paused source stays
                        // reachable after this method returns.
                        sender.setCompactWriter(writer=new CompactWriter(this,values,count));
                        break;
                    }
                } else {
                    // Non-pausable mode sends every row separately with value 0 and takes no
                    // answer from the sender.
                    count++;writeFlag(sender,(short) 4,buffer,0);
                }
            }
        }catch (Exception ex){
            // Any failure inside the loop, including the per-column ProtocolException, becomes a
            // new code 16 exception, and the CompactWriter handling below is skipped.
            throw new ProtocolException(16,ExceptionUtil.messageOf(ex));
        }
        // Runs only when a writer was present and the loop ended without a pause: the writer
        // encodes itself to the sender and is removed, so the next batch starts without one.
        if(!wanna && writer != null) {
            writer.encodeTo(sender);
            sender.setCompactWriter((CompactWriter)null);
        }
        return count;
    }
    /**
     * Sends the column descriptions and caches each column's settings for row encoding. The
     * metadata begins with the byte -127 and the column count, then one description per column,
     * each sent on its own through writeBooleanFlag(false).
     */
    protected void writeColumnMetadata(TransportHandler sender,
    		                           SqlIdentifier from,
                                       Column3[] columns,
                                       MessageBuffer buffer)
            throws IOException, ProtocolException {
        long xid = sender.getXid();
        Collation collation = sender.getCollation();
        // i advances with the enhanced for loop so it indexes the arrays in column order;
        // columnFlags is rebuilt for each column.
        int count = columns.length, i = 0, columnFlags = 0;
        // The arrays are sized to this column list and replace those of any earlier result.
        this.columnTypes = new byte[count];
        this.columnLengths = new short[count];
        this.columnScales = new byte[count];
        this.columnPrecisions = new byte[count];
        this.columnNullable = new boolean[count];
        this.columnNames = new String[count];
        try{
            buffer.writeByte((byte)-127);
            // The count goes out as a 16-bit little-endian value: three columns give the bytes 03
            // 00.
            buffer.writeInt16LE(count);
            // Split once for all columns; with no FROM identifier every column is written with
            // null table parts.
            String[] tableParts = (from == null) ? null : SqlNames.toParts(from);
            for (Column3 column : columns) {
                // Flag bits: 0x0001 when nullable, 0x0004 when not read-only, 0x0010 for identity.
                // A nullable, writable, non-identity column gets 0x0005; a read-only identity
                // column that is not nullable gets 0x0010.
                columnFlags = 0;
                if (column.nullable) {
                    columnFlags |= 0x0001;
                }
                if (!column.readOnly) {
                    columnFlags |= 0x0004;
                }
                if (column.identity) {
                    columnFlags |= 0x0010;
                }
                // Length is cast to short and scale and precision to byte, the same casts used for
                // the cached values, so the metadata and the row encoding see the same numbers.
                TdsCodec.writeColumn(buffer, xid, tableParts, column.name, 0,
                        column.type, (short) column.length,
                        (byte) column.scale,
                        (byte) column.precision,
                        (short) columnFlags,
                        collation);
                this.columnTypes[i] = column.type;
                this.columnLengths[i] = (short) column.length;
                this.columnScales[i] = (byte) column.scale;
                this.columnPrecisions[i] = (byte) column.precision;
                this.columnNullable[i] = column.identity;
                this.columnNames[i] = column.name;
                i++;
                // Each column description is sent as soon as it is written, with value 0, and the
                // buffer is reset for the next one.
                writeBooleanFlag(sender,(short) 4,buffer,false);
            }
        }catch(IOException ie){
            throw ie;
        }catch(ProtocolException pe){
            throw pe;
        }
    }
    /**
     * Sends the buffered bytes through sendAndCheckFull and returns its answer, which
     * writeRowsBatch treats as a request to pause. The buffer is reset afterwards in every case,
     * so the next row starts empty.
     */
    public static boolean readFlag(TransportHandler sender, short b, MessageBuffer buffer, int value) {
        boolean x=sender.sendAndCheckFull(b, buffer.toByteArray(), value);
        buffer.reset();
        return x;
    }
    /**
     * Plain send with the given value; no answer is returned and the buffer is reset for reuse.
     */
    public static void writeFlag(TransportHandler sender, short b, MessageBuffer buffer, int value) {
        sender.send(b, buffer.toByteArray(), value);
        buffer.reset();
    }
    /**
     * Maps true to 3 and false to 0 before sending; writeBlock passes true only for the done
     * token.
     */
    public static void writeBooleanFlag(TransportHandler sender, short b, MessageBuffer buffer, boolean value) {
        sender.send(b, buffer.toByteArray(), value ? 3 : 0);
        buffer.reset();
    }
    /**
     * Same as the full form, run without a parameter list.
     */
    public ResultSetAdapter execute(TransportHandler sender, SqlStatement statement,
                                    int number, StorageDriver ref,
                                    int[] rows)
            throws ProtocolException {
        return execute(sender,statement,number,ref,rows,null);
    }
    /**
     * Rewrites a parsed statement for the chosen schema, runs it on the storage driver with
     * argList and size, reports the row count through rows[0] when that array is non-empty, and
     * wraps the result with the parsed clause and the sender's xid.
     */
    public ResultSetAdapter execute(TransportHandler sender, SqlStatement statement,
                                    int size,
                                    StorageDriver ref, int[] rows, ParameterList argList)
            throws ProtocolException {
        try {
            AbstractStatement clause=statement.getParsed();
            // Statements without a parsed form skip the rewrite and are executed as given.
            if(clause!=null) {
                // The first entry supplies the default name, so an empty entry array fails here
                // with an index error that surfaces as code 15.
                TableInfo[] cs = ref.getEntries(null);
                String shemaName= cs[0].getName();
                // With more than one entry, a present and non-empty FROM table name overrides the
                // default. Example: entries a and b with FROM orders give orders; with a single
                // entry the first entry's name is used even when FROM names another table.
                if(cs.length>1) {
                    SqlIdentifier from=clause.getFrom();
                    if(from!=null && !FunctionUtil.isEmpty(from.getTable()))
                        shemaName=from.getTable();
                }
                // The rewriter works on the statement itself before it is executed.
                SqlConvertRewriter rewriter=new SqlConvertRewriter(shemaName);
                rewriter.rewrite(statement);
            }

            QueryResult result=ref.execute(statement,argList,size);
            // rows acts as an out-parameter; null or an empty array leaves the count unreported.
            if(rows!=null && rows.length > 0)
                rows[0] =result.getRowCount();
            return new ResultSetAdapter(statement.getParsed(),result, sender.getXid());
        }catch (Exception ex){
            // Every failure in rewriting or execution becomes a code 15 exception that keeps only
            // the message.
            throw new ProtocolException(15,ExceptionUtil.messageOf(ex));
        }
    }
}
