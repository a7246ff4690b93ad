package GardeZa;

import java.io.IOException;

public abstract class RowDataWriter {

    /**
     * Protocol code constants. Each name carries its own numeric value, and some values in the run
     * are absent, so the set is not contiguous.
     */
    public static final short CODE_3 = 3;
    public static final short CODE_5 = 5;
    public static final short CODE_8 = 8;
    public static final short CODE_9 = 9;
    public static final short CODE_10 = 10;
    public static final short CODE_11 = 11;
    public static final short CODE_13 = 13;
    public static final short CODE_26 = 26;
    public static final short CODE_27 = 27;
    public static final short CODE_28 = 28;
    public static final short CODE_29 = 29;
    public static final short CODE_30 = 30;
    public static final short CODE_31 = 31;
    public static final short CODE_32 = 32;
    public static final short CODE_33 = 33;
    public static final short CODE_35 = 35;
    public static final short CODE_36 = 36;
    public static final short CODE_38 = 38;
    public static final short CODE_40 = 40;
    public static final short CODE_41 = 41;
    public static final short CODE_42 = 42;
    public static final short CODE_43 = 43;
    public static final short CODE_44 = 44;
    public static final short CODE_45 = 45;
    public static final short CODE_46 = 46;
    public static final short CODE_48 = 48;
    public static final short CODE_49 = 49;
    public static final short CODE_50 = 50;
    public static final short CODE_51 = 51;
    public static final short CODE_52 = 52;
    public static final short CODE_57 = 57;
    public static final short CODE_59 = 59;
    public static final short CODE_62 = 62;
    public static final short CODE_63 = 63;
    public static final short CODE_65 = 65;
    public static final short CODE_66 = 66;
    public static final short CODE_67 = 67;
    public static final short CODE_68 = 68;
    public static final short CODE_69 = 69;
    public static final short CODE_70 = 70;
    public static final short CODE_71 = 71;
    public static final short CODE_72 = 72;
    public static final short CODE_73 = 73;
    public static final short CODE_74 = 74;
    public static final short CODE_75 = 75;
    public static final short CODE_76 = 76;
    public static final short CODE_77 = 77;
    public static final short CODE_78 = 78;
    public static final short CODE_79 = 79;
    public static final short CODE_80 = 80;
    public static final short CODE_81 = 81;
    public static final short CODE_82 = 82;
    public static final short CODE_83 = 83;
    public static final short CODE_84 = 84;
    public static final short CODE_85 = 85;
    public static final short CODE_86 = 86;
    public static final short CODE_87 = 87;
    public static final short CODE_88 = 88;
    public static final short CODE_89 = 89;
    public static final short CODE_90 = 90;
    public static final short CODE_91 = 91;
    public static final short CODE_92 = 92;
    public static final short CODE_93 = 93;
    public static final short CODE_94 = 94;
    public static final short CODE_95 = 95;
    public static final short CODE_96 = 96;
    public static final short CODE_97 = 97;
    public static final short CODE_98 = 98;
    public static final short CODE_99 = 99;
    public static final short CODE_100 = 100;
    public static final short CODE_101 = 101;
    public static final short CODE_102 = 102;
    public static final short CODE_103 = 103;
    public static final short CODE_104 = 104;
    public static final short CODE_105 = 105;
    public static final short CODE_106 = 106;
    public static final short CODE_107 = 107;
    public static final short CODE_110 = 110;
    public static final short CODE_111 = 111;
    public static final short CODE_112 = 112;
    public static final short CODE_113 = 113;
    public static final short CODE_114 = 114;
    public static final short CODE_115 = 115;
    public static final short CODE_116 = 116;
    public static final short CODE_117 = 117;
    public static final short CODE_118 = 118;
    public static final short CODE_119 = 119;
    public static final short CODE_120 = 120;
    public static final short CODE_121 = 121;
    public static final short CODE_122 = 122;
    public static final short CODE_123 = 123;
    public static final short CODE_124 = 124;
    public static final short CODE_125 = 125;
    public static final short CODE_126 = 126;
    public static final short CODE_127 = 127;
    public static final short CODE_128 = 128;
    public static final short CODE_129 = 129;
    public static final short CODE_130 = 130;
    public static final short CODE_131 = 131;
    public static final short CODE_132 = 132;
    public static final short CODE_133 = 133;
    public static final short CODE_134 = 134;
    public static final short CODE_135 = 135;
    public static final short CODE_136 = 136;
    public static final short CODE_137 = 137;
    public static final short CODE_138 = 138;
    public static final short CODE_139 = 139;
    public static final short CODE_140 = 140;
    public static final short CODE_141 = 141;
    public static final short CODE_142 = 142;
    public static final short CODE_143 = 143;
    public static final short CODE_144 = 144;
    public static final short CODE_145 = 145;
    public static final short CODE_146 = 146;
    public static final short CODE_147 = 147;
    public static final short CODE_148 = 148;
    public static final short CODE_149 = 149;
    public static final short CODE_150 = 150;
    public static final short CODE_152 = 152;
    public static final short CODE_153 = 153;
    public static final short CODE_154 = 154;
    public static final short CODE_156 = 156;
    public static final short CODE_157 = 157;
    public static final short CODE_158 = 158;
    public static final short CODE_159 = 159;
    public static final short CODE_160 = 160;
    public static final short CODE_161 = 161;
    public static final short CODE_162 = 162;
    public static final short CODE_164 = 164;
    public static final short CODE_165 = 165;
    public static final short CODE_166 = 166;
    public static final short CODE_167 = 167;
    public static final short CODE_168 = 168;
    public static final short CODE_169 = 169;
    public static final short CODE_170 = 170;
    public static final short CODE_171 = 171;
    public static final short CODE_172 = 172;
    public static final short CODE_173 = 173;
    public static final short CODE_174 = 174;
    public static final short CODE_175 = 175;
    public static final short CODE_176 = 176;
    public static final short CODE_177 = 177;
    public static final short CODE_178 = 178;
    public static final short CODE_179 = 179;
    public static final short CODE_180 = 180;
    public static final short CODE_181 = 181;
    public static final short CODE_182 = 182;
    public static final short CODE_183 = 183;
    public static final short CODE_184 = 184;
    public static final short CODE_185 = 185;
    public static final short CODE_186 = 186;
    public static final short CODE_187 = 187;
    public static final short CODE_188 = 188;
    public static final short CODE_189 = 189;
    public static final short CODE_190 = 190;
    public static final short CODE_191 = 191;
    public static final short CODE_192 = 192;
    public static final short CODE_193 = 193;
    public static final short CODE_194 = 194;
    public static final short CODE_195 = 195;
    public static final short CODE_196 = 196;
    public static final short CODE_197 = 197;
    public static final short CODE_198 = 198;
    public static final short CODE_199 = 199;
    public static final short CODE_200 = 200;
    public static final short CODE_201 = 201;
    public static final short CODE_202 = 202;
    public static final short CODE_203 = 203;
    public static final short CODE_204 = 204;
    public static final short CODE_205 = 205;
    public static final short CODE_206 = 206;
    public static final short CODE_207 = 207;
    public static final short CODE_208 = 208;
    public static final short CODE_209 = 209;
    public static final short CODE_210 = 210;
    public static final short CODE_211 = 211;
    public static final short CODE_212 = 212;
    public static final short CODE_213 = 213;
    public static final short CODE_214 = 214;
    public static final short CODE_215 = 215;
    public static final short CODE_216 = 216;
    public static final short CODE_217 = 217;
    public static final short CODE_218 = 218;
    public static final short CODE_219 = 219;
    public static final short CODE_220 = 220;
    public static final short CODE_221 = 221;
    public static final short CODE_222 = 222;
    public static final short CODE_223 = 223;
    public static final short CODE_224 = 224;
    public static final short CODE_225 = 225;
    public static final short CODE_226 = 226;
    public static final short CODE_227 = 227;
    public static final short CODE_228 = 228;
    public static final short CODE_229 = 229;
    public static final short CODE_230 = 230;
    public static final short CODE_231 = 231;
    public static final short CODE_232 = 232;
    public static final short CODE_233 = 233;
    public static final short CODE_234 = 234;
    public static final short CODE_235 = 235;
    public static final short CODE_236 = 236;
    public static final short CODE_237 = 237;
    public static final short CODE_238 = 238;
    public static final short CODE_239 = 239;
    public static final short CODE_240 = 240;
    public static final short CODE_241 = 241;
    public static final short CODE_242 = 242;
    public static final short CODE_243 = 243;
    public static final short CODE_244 = 244;
    public static final short CODE_245 = 245;
    public static final short CODE_246 = 246;
    public static final short CODE_247 = 247;
    public static final short CODE_248 = 248;
    public static final short CODE_249 = 249;
    public static final short CODE_250 = 250;
    public static final short CODE_251 = 251;
    public static final short CODE_252 = 252;
    public static final short CODE_253 = 253;
    public static final short CODE_254 = 254;
    public static final short CODE_255 = 255;
    public static final short CODE_256 = 256;
    public static final short CODE_257 = 257;
    public static final short CODE_259 = 259;
    public static final short CODE_260 = 260;
    public static final short CODE_261 = 261;
    public static final short CODE_262 = 262;
    public static final short CODE_263 = 263;
    public static final short CODE_264 = 264;
    public static final short CODE_265 = 265;
    public static final short CODE_266 = 266;
    public static final short CODE_267 = 267;
    public static final short CODE_268 = 268;
    public static final short CODE_269 = 269;
    public static final short CODE_270 = 270;
    public static final short CODE_271 = 271;
    public static final short CODE_272 = 272;
    public static final short CODE_273 = 273;
    public static final short CODE_274 = 274;
    public static final short CODE_275 = 275;
    public static final short CODE_276 = 276;
    public static final short CODE_277 = 277;
    public static final short CODE_278 = 278;
    public static final short CODE_279 = 279;
    public static final short CODE_280 = 280;
    public static final short CODE_281 = 281;
    public static final short CODE_282 = 282;
    public static final short CODE_283 = 283;
    public static final short CODE_284 = 284;
    public static final short CODE_285 = 285;
    public static final short CODE_286 = 286;
    public static final short CODE_287 = 287;
    public static final short CODE_288 = 288;
    public static final short CODE_289 = 289;
    public static final short CODE_290 = 290;
    public static final short CODE_291 = 291;
    public static final short CODE_292 = 292;
    public static final short CODE_293 = 293;
    public static final short CODE_294 = 294;
    public static final short CODE_295 = 295;
    public static final short CODE_296 = 296;
    public static final short CODE_297 = 297;
    public static final short CODE_298 = 298;
    public static final short CODE_299 = 299;
    public static final short CODE_300 = 300;
    public static final short CODE_301 = 301;
    public static final short CODE_302 = 302;
    public static final short CODE_304 = 304;
    public static final short CODE_305 = 305;
    public static final short CODE_306 = 306;
    public static final short CODE_309 = 309;
    public static final short CODE_310 = 310;
    public static final short CODE_311 = 311;
    public static final short CODE_312 = 312;
    public static final short CODE_313 = 313;
    public static final short CODE_314 = 314;
    public static final short CODE_315 = 315;
    public static final short CODE_316 = 316;
    public static final short CODE_317 = 317;
    public static final short CODE_318 = 318;
    public static final short CODE_319 = 319;
    public static final short CODE_320 = 320;
    public static final short CODE_321 = 321;
    public static final short CODE_322 = 322;
    public static final short CODE_323 = 323;
    public static final short CODE_324 = 324;
    public static final short CODE_325 = 325;
    public static final short CODE_326 = 326;
    public static final short CODE_327 = 327;
    public static final short CODE_328 = 328;
    public static final short CODE_329 = 329;
    public static final short CODE_330 = 330;
    public static final short CODE_331 = 331;
    public static final short CODE_332 = 332;
    public static final short CODE_333 = 333;
    public static final short CODE_334 = 334;
    public static final short CODE_335 = 335;
    public static final short CODE_336 = 336;
    public static final short CODE_337 = 337;
    public static final short CODE_338 = 338;
    public static final short CODE_339 = 339;
    public static final short CODE_340 = 340;
    public static final short CODE_341 = 341;
    public static final short CODE_342 = 342;
    public static final short CODE_343 = 343;
    public static final short CODE_344 = 344;
    public static final short CODE_345 = 345;
    public static final short CODE_346 = 346;
    public static final short CODE_347 = 347;
    public static final short CODE_348 = 348;
    public static final short CODE_349 = 349;
    public static final short CODE_350 = 350;
    public static final short CODE_351 = 351;
    public static final short CODE_352 = 352;
    public static final short CODE_353 = 353;
    public static final short CODE_354 = 354;
    public static final short CODE_355 = 355;
    public static final short CODE_356 = 356;
    public static final short CODE_357 = 357;
    public static final short CODE_358 = 358;
    public static final short CODE_359 = 359;
    public static final short CODE_360 = 360;
    public static final short CODE_361 = 361;
    public static final short CODE_362 = 362;
    public static final short CODE_363 = 363;
    public static final short CODE_364 = 364;
    public static final short CODE_365 = 365;
    public static final short CODE_366 = 366;
    public static final short CODE_368 = 368;
    public static final short CODE_369 = 369;
    public static final short CODE_370 = 370;
    public static final short CODE_371 = 371;
    public static final short CODE_372 = 372;
    public static final short CODE_373 = 373;
    public static final short CODE_374 = 374;
    public static final short CODE_375 = 375;
    public static final short CODE_376 = 376;
    public static final short CODE_377 = 377;
    public static final short CODE_378 = 378;
    public static final short CODE_379 = 379;
    public static final short CODE_380 = 380;
    public static final short CODE_381 = 381;
    public static final short CODE_382 = 382;
    public static final short CODE_383 = 383;
    public static final short CODE_386 = 386;
    public static final short CODE_387 = 387;
    public static final short CODE_388 = 388;
    public static final short CODE_389 = 389;
    public static final short CODE_390 = 390;
    public static final short CODE_391 = 391;
    public static final short CODE_392 = 392;
    public static final short CODE_393 = 393;
    public static final short CODE_394 = 394;
    public static final short CODE_395 = 395;
    public static final short CODE_396 = 396;
    public static final short CODE_397 = 397;
    public static final short CODE_398 = 398;
    public static final short CODE_399 = 399;
    public static final short CODE_400 = 400;
    public static final short CODE_401 = 401;
    public static final short CODE_402 = 402;
    public static final short CODE_403 = 403;
    public static final short CODE_404 = 404;
    public static final short CODE_405 = 405;
    public static final short CODE_406 = 406;
    public static final short CODE_407 = 407;
    public static final short CODE_408 = 408;
    public static final short CODE_409 = 409;
    public static final short CODE_410 = 410;
    public static final short CODE_411 = 411;
    public static final short CODE_412 = 412;
    public static final short CODE_413 = 413;
    public static final short CODE_414 = 414;
    public static final short CODE_415 = 415;
    public static final short CODE_416 = 416;
    public static final short CODE_417 = 417;
    public static final short CODE_418 = 418;
    public static final short CODE_419 = 419;
    public static final short CODE_420 = 420;
    public static final short CODE_421 = 421;
    public static final short CODE_422 = 422;
    public static final short CODE_423 = 423;
    public static final short CODE_424 = 424;
    public static final short CODE_425 = 425;
    public static final short CODE_426 = 426;
    public static final short CODE_427 = 427;
    public static final short CODE_428 = 428;
    public static final short CODE_429 = 429;
    public static final short CODE_430 = 430;
    public static final short CODE_431 = 431;
    public static final short CODE_432 = 432;
    public static final short CODE_433 = 433;
    public static final short CODE_434 = 434;
    public static final short CODE_435 = 435;
    public static final short CODE_436 = 436;
    public static final short CODE_437 = 437;
    public static final short CODE_438 = 438;
    public static final short CODE_439 = 439;
    public static final short CODE_440 = 440;
    public static final short CODE_441 = 441;
    public static final short CODE_442 = 442;
    public static final short CODE_443 = 443;
    public static final short CODE_444 = 444;
    public static final short CODE_445 = 445;
    public static final short CODE_446 = 446;
    public static final short CODE_447 = 447;
    public static final short CODE_448 = 448;
    public static final short CODE_449 = 449;
    public static final short CODE_450 = 450;
    public static final short CODE_451 = 451;
    public static final short CODE_452 = 452;
    public static final short CODE_453 = 453;
    public static final short CODE_454 = 454;
    public static final short CODE_455 = 455;
    public static final short CODE_456 = 456;
    public static final short CODE_457 = 457;
    public static final short CODE_458 = 458;
    public static final short CODE_459 = 459;
    public static final short CODE_460 = 460;
    public static final short CODE_461 = 461;
    public static final short CODE_462 = 462;
    public static final short CODE_463 = 463;
    public static final short CODE_464 = 464;
    public static final short CODE_465 = 465;
    public static final short CODE_466 = 466;
    public static final short CODE_467 = 467;
    public static final short CODE_468 = 468;
    public static final short CODE_469 = 469;
    public static final short CODE_470 = 470;
    public static final short CODE_471 = 471;
    public static final short CODE_472 = 472;
    public static final short CODE_473 = 473;
    public static final short CODE_474 = 474;
    public static final short CODE_475 = 475;
    public static final short CODE_476 = 476;
    public static final short CODE_477 = 477;
    public static final short CODE_478 = 478;
    public static final short CODE_479 = 479;

    /**
     * Per-column metadata cached by defineColumns and read by writeBatch, all indexed by column
     * position. These arrays are replaced on every defineColumns call, so an instance describes
     * only the most recently defined result set.
     */
    protected byte[] columnTypes;
    protected short[] columnPrecisions;

    protected byte[] columnScales;

    protected byte[] columnRadixes;

    protected boolean[] columnNullable;

    protected String[] columnNames;

    /**
     * Field kept for subclasses or later use; nothing shown here reads or assigns it.
     */
    private DefaultHandler statementHandle;

    /**
     * Creates the protocol executor.
     */
    protected RowDataWriter() {

    }

    /**
     * Executes the command.
     *
     * @param statement SQL statement.
     * @param data Array of parameter values.
     */
    public abstract void write(ClientSession session, ParsedStatement statement, Object[] data) throws CodecException;

    /**
     * Empty hook that subclasses may override; here it does nothing and never throws.
     */
    public void getTimestamp() throws CodecException {

    }


    /**
     * Writes the column description and the rows of the result set, followed by the trailer.
     *
     * @param meta       Result set.
     * @param packetType Packet type.
     * @param async      Whether the row writing may stop and resume later.
     */
    protected void writeRows(ClientSession session, ValueSource meta, short packetType, boolean async) throws CodecException {
        // One buffer is shared by the column description, every row and the trailer, and each send
        // resets it, so no bytes are sent twice.
        ByteBuilder buffer = new ByteBuilder();
        try {
            int affectedRows = writeColumns(session, meta, buffer, async);

            // The trailer is skipped once the session is closed, so a dropped client gets no end
            // packet.
            if (!session.isClosed()) {
                writeEnd(session, buffer, packetType, affectedRows);
            }

        } catch (Exception e) {
            // Any failure, including a SqlException from the helpers, is rewrapped as code 16 with
            // the formatted message of the cause.
            throw new CodecException(16, ExceptionFormatter.format(e));
        }
    }

    /**
     * Sends whatever is pending with status 0, then writes the trailer (kind 16, the given header
     * and row count) and sends it with status 3. Status 3 marks the final packet of the response.
     */
    public void writeEnd(ClientSession session, ByteBuilder buffer, short header, int affectedRows) throws CodecException {
        // The session timestamp is read once and passed to the trailer encoder.
        long timestamp = session.getTimestamp();

        // This flushes rows still buffered from an async pause, so the trailer starts in a packet
        // of its own.
        writeBoolFlag(session, (short) 4, buffer, false);

        TdsProtocol.writeDoneToken(buffer, timestamp, (short) 16, header, affectedRows);

        writeBoolFlag(session, (short) 4, buffer, true);
    }

    /**
     * Writes the column description and all rows, then sends any bytes left over, and returns the
     * number of rows written. When async writing pauses, that count covers only the rows written
     * so far.
     */
    public int writeColumns(ClientSession session, ValueSource meta, ByteBuilder buffer, boolean async) throws CodecException {
        int affectedRows = 0;

        try {
            // Any leftover counter from an earlier result set is cleared before writing starts, so
            // writeBatch begins with no listener.
            session.setListener((CounterWriter) null);

            // This must run before writeBatch, because it fills the column arrays that writeBatch
            // indexes.
            defineColumns(session, meta.getBuffer(), meta.getListener(), buffer);

            affectedRows = writeBatch(session, meta, buffer, async);

            if (!session.isClosed()) {
                // Sends rows still buffered after the loop with status 0. A closed session skips
                // it.
                writeFlag(session, (short) 4, buffer, 0);
            }

            return affectedRows;

        } catch (Exception e) {
            throw new CodecException(16, ExceptionFormatter.format(e));
        }
    }

    /**
     * Writes one token per row, followed by its column values. In async mode a send that reports
     * the peer is busy stops the loop and records progress in a CounterWriter, so writing can
     * resume later. Returns the number of rows written in this call.
     */
    public int writeBatch(ClientSession session, ValueSource meta, ByteBuilder buffer, boolean async) throws CodecException {
        boolean wait;
        int total;
        long timestamp;
        Asn1Encodable key;
        int columnCount;
        Object value;
        CounterWriter listener;

        total = 0;
        // The timestamp and the encoding object are read once per batch and reused for every
        // value.
        timestamp = session.getTimestamp();
        key = session.getBuffer();
        wait = false;
        // The column count comes from meta's column list. It must match the length of the arrays
        // filled by defineColumns, or indexing by i throws.
        columnCount = meta.getListener().length;
        // A listener already present on the session means this call resumes an earlier paused
        // batch.
        listener = session.getListener();

        try {

            // An empty result set writes no rows and returns 0. Any buffered column description is
            // then sent by the caller.
            while (meta.getTimestamp()) {
                // Row marker.
                buffer.writeByte(-47);

                for (int i = 0; i < columnCount; i++) {

                    // Column value.
                    value = meta.codeToByte(i);

                    // A failure on any single value ends the whole batch. The error names the
                    // column, its type and the value, with the text "null" shown for a null value.
                    try {
                        TdsProtocol.writeRowValue(buffer, timestamp, columnTypes[i], key, columnPrecisions[i], (short) columnScales[i], (short) columnRadixes[i], value);
                    } catch (Exception e) {
                        throw new CodecException(16, ErrorText.format("Failed to write the column '{0}', type is {1}, data is '{2}'. Message: {3}", new Object[]{columnNames[i], columnTypes[i], value == null ? "null" : value.toString(), ExceptionFormatter.format(e)}));
                    }
                }

                // Counted only after every column of the row is encoded, so total never includes a
                // half-written row.
                total++;

                if (async) {

                    // In async mode each row is sent as soon as it is complete. A true result from
                    // trySendPacket is treated as a request to pause.
                    wait = readFlag(session, (short) 4, buffer, 0);

                    if (wait) {
                        // When resuming, the existing counter is updated instead of being
                        // replaced, so the session keeps the same CounterWriter object.
                        if (listener != null) {
                            listener.codeToByte(total);
                            break;
                        }

                        // On the first pause the rows written so far are recorded, and the counter
                        // is attached to the session for later resumption.
                        listener = new CounterWriter(this, meta, total);

                        session.setListener(listener);

                        break;
                    }
                } else {
                    // In synchronous mode each row is sent at once with status 0, so only one row
                    // is ever held in the buffer.
                    writeFlag(session, (short) 4, buffer, 0);
                }
            }

        } catch (Exception e) {
            // An error from a failed value is wrapped a second time here, so its message ends up
            // nested inside another code 16 error.
            throw new CodecException(16, ExceptionFormatter.format(e));
        }

        // The loop ended without a pause, so a resumed batch has finished. The counter is
        // completed and detached, which stops later calls from resuming it.
        if (!wait && listener != null) {
            listener.writeBody(session);
            session.setListener((CounterWriter) null);
        }

        return total;
    }

    /**
     * Writes description of the result set.
     */
    protected void defineColumns(ClientSession session, TableRef ref, ColumnBinding[] columns, ByteBuilder buffer) throws IOException, CodecException {
        // Fills the per-column arrays and writes a header token, the column count and one entry
        // per column. A packet is sent after each column entry.
        short flag;
        long timestamp;
        Asn1Encodable encoding;
        int i;
        ColumnBinding column;
        int index;
        String[] schemas;

        timestamp = session.getTimestamp();
        encoding = session.getBuffer();
        int columnsLength = columns.length;

        // The arrays are reallocated even when there are no columns, leaving them empty for a
        // zero-column result.
        columnTypes = new byte[columnsLength];
        columnPrecisions = new short[columnsLength];
        columnScales = new byte[columnsLength];
        columnRadixes = new byte[columnsLength];
        columnNullable = new boolean[columnsLength];
        columnNames = new String[columnsLength];

        index = 0;

        try {

            // Header.
            buffer.writeByte(-127);
            // Column count.
            buffer.writeShortLE(columnsLength);
            // A null table reference gives a null schema list to every column entry.
            schemas = ref == null ? null : new String[] { ref.getCatalog(), ref.getSchema(), ref.getName() };

            // Metadata for each column.
            for (i = 0; i < columnsLength; i++) {
                column = columns[i];

                // Column flag bits: 1 means auto-increment, 4 means writable, 0x10 means nullable.
                // For example, a writable, nullable column without auto-increment gets 0x14.
                flag = 0;

                if (column.autoIncrement) {
                    flag |= 1;
                }

                if (!column.readOnly) {
                    flag |= 4;
                }

                if (column.nullable) {
                    flag |= 0x10;
                }

                // Size, precision and scale are narrowed by casts. Values outside the short or
                // byte range wrap silently.
                TdsProtocol.writeColumnInfoFull(buffer, timestamp, schemas, column.name, 0, column.tdsType, (short) column.size, (byte) column.precision, (byte) column.scale, flag, encoding);

                columnTypes[index] = column.tdsType;
                columnPrecisions[index] = (short) column.size;
                columnScales[index] = (byte) column.precision;
                columnRadixes[index] = (byte) column.scale;
                columnNullable[index] = column.nullable;
                columnNames[index] = column.name;

                // index always equals i here, so the arrays line up with the order of the columns.
                index++;

                // Each column entry goes out in its own packet with status 0, and the buffer is
                // left empty for writeBatch.
                writeBoolFlag(session, (short) 4, buffer, false);
            }
        } catch (IOException e) {
            // Both checked exception types are rethrown unchanged, so callers see exactly what the
            // encoder threw.
            throw e;
        } catch (CodecException e) {
            throw e;
        }
    }

    /**
     * Sends the buffer and clears it whatever the result. The returned boolean comes straight from
     * trySendPacket, and writeBatch treats true as a request to pause.
     */
    public static boolean readFlag(ClientSession session, short packetType, ByteBuilder buffer, int packetFlag) {
        boolean flag = session.trySendPacket(packetType, buffer.getBytes(), packetFlag);
        buffer.reset();

        return flag;
    }

    /**
     * Sends the buffer with the given status and clears it, so the same buffer can be reused for
     * the next packet.
     */
    public static void writeFlag(ClientSession session, short packetType, ByteBuilder buffer, int packetFlag) {
        session.sendPacket(packetType, buffer.getBytes(), packetFlag);
        buffer.reset();
    }

    /**
     * Sends the buffer as a packet; the flag selects status 3 or 0.
     */
    public static void writeBoolFlag(ClientSession session, short pktType, ByteBuilder buffer, boolean value) {
        // Status 3 is used only by writeEnd for its final packet. Every other caller passes false,
        // which gives status 0.
        session.sendPacket(pktType, buffer.getBytes(), value ? 3 : 0);
        buffer.reset();
    }

    /**
     * Same as the full overload, with no connection.
     */
    public RowCursorAdapter execute(ClientSession session, SqlText statement, int options, DatabaseDriver ctx, int[] rows) throws CodecException {

        return execute(session, statement, options, ctx, rows, null);
    }

    /**
     * Opens a cursor for the statement and wraps it. When rows is non-empty, its first slot
     * receives the cursor's row count.
     */
    public RowCursorAdapter execute(ClientSession session, SqlText statement, int options, DatabaseDriver ctx, int[] rows, ExecutionContext connection) throws CodecException {
        String schema;
        ParameterSet[] schemas;
        Statement2 statement2;

        try {
            statement2 = statement.getStatement();
            // Statements without a parsed form skip column alias rewriting and are opened as
            // given.
            if (statement2 != null) {
                schemas = ctx.getSchemas(null);
                // Assumes ctx returns at least one schema; an empty array throws here and surfaces
                // as code 15.
                schema = schemas[0].getName();

                // With several schemas, the statement's own table schema is preferred when
                // present; otherwise the first schema is used.
                if (schemas.length > 1) {
                    TableRef ref = statement2.getTableRef();
                    if (ref != null && !StringUtil2.isEmpty(ref.getSchema())) {
                        schema = ref.getSchema();
                    }
                }

                ColumnAliasRewriter rewriter = new ColumnAliasRewriter(schema);
                // This rewrites the statement in place before it is opened, so the cursor runs the
                // rewritten form.
                rewriter.rewriteStatement(statement);
            }

            ResultCursor cursor = ctx.prepareCursor(statement, connection, options);

            if (rows != null && rows.length > 0) {
                rows[0] = cursor.getRowCount();
            }

            return new RowCursorAdapter(statement.getBuffer(), cursor, session.getTimestamp());

        } catch (Exception error) {
            // Every failure, including a SqlException, is reported with code 15.
            throw new CodecException(15, ExceptionFormatter.format(error));
        }
    }
}
