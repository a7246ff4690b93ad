/*
 * Static encoder and decoder for TDS-style wire traffic. It frames payloads with an 8-byte packet
 * header, writes login records, prelogin options and server tokens (INFO, ERROR, ENVCHANGE,
 * LOGINACK, DONE, column descriptions and typed values), and parses the same structures back.
 * Write methods append to a ByteBuilder or DataWriter. Read methods advance a shared ByteReader or
 * TdsInput, so they must be called in the order the bytes occur, and several use mark/reset to
 * peek ahead. Most layouts branch on a version number compared with the TDS_VERSION_* values,
 * chiefly TDS_VERSION_72, where counts and line numbers widen; parseTokens dispatches each token
 * byte to its reader, the bundle methods group its output by result class, and failures are
 * rewrapped as CodecException or ApiException2 carrying a description of the cause.
 */
package GardeZa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Holds only constants and static methods; nothing keeps state between calls, so all progress
 * lives in the stream or builder object the caller passes in.
 */
public class TdsProtocol {

	/**
	 * Header type codes; readVariantHeader treats type 2 as a transaction descriptor and copies
	 * the body of any other type as raw bytes.
	 */
	public static final short HEADER_TYPE_2 = 2;
	public static final short HEADER_TYPE_13 = 13;
	public static final short HEADER_TYPE_15 = 15;
	/**
	 * Every packet header is eight bytes: buildPacket and buildPacketSlice add 8 to the payload
	 * length, and parsePacket subtracts 8 from the declared size to get the payload length.
	 */
	public static final short HEADER_LENGTH = 8;
	/**
	 * Version thresholds. The methods below compare against the literal values of these constants:
	 * 113L is TDS_VERSION_71, 33556850L is TDS_VERSION_72, 50334323L is TDS_VERSION_73A, 67108980L
	 * is TDS_VERSION_74 and 5L is TDS_VERSION_50, and any version above 5 takes the newer read
	 * paths.
	 */
	public static final long TDS_VERSION_70 = 112L;
	public static final long TDS_VERSION_71 = 113L;
	public static final long TDS_VERSION_71_REV1 = 16777329L;
	public static final long TDS_VERSION_72 = 33556850L;
	public static final long TDS_VERSION_73A = 50334323L;
	public static final long TDS_VERSION_73B = 50334579L;
	public static final long TDS_VERSION_74 = 67108980L;
	public static final long TDS_VERSION_50 = 5L;
	/**
	 * Token type bytes. Java bytes are signed, so values at or above 0x80 appear negative, e.g.
	 * TOKEN_DONE -3 is 0xFD. Some names share a value: TOKEN_FEDAUTHINFO and TOKEN_FEDAUTH are
	 * both -18, TOKEN_FEATUREEXTACK and TOKEN_FEATURE_ACK both -82, and TOKEN_COLINFO equals
	 * TYPE_BIGVARBINARY (-91), so only the context of a switch tells them apart.
	 */
	public static final byte TOKEN_ALTMETADATA = -120;
	public static final byte TOKEN_ALTROW = -45;
	public static final byte TOKEN_COLINFO = -91;
	public static final byte TOKEN_COLMETADATA = -127;
	public static final byte TOKEN_DONE = -3;
	public static final byte TOKEN_DONEINPROC = -1;
	public static final byte TOKEN_DONEPROC = -2;
	public static final byte TOKEN_ENVCHANGE = -29;
	public static final byte TOKEN_ERROR = -86;
	public static final byte TOKEN_FEATUREEXTACK = -82;
	public static final byte TOKEN_FEDAUTHINFO = -18;
	public static final byte TOKEN_INFO = -85;
	public static final byte TOKEN_LOGINACK = -83;
	public static final byte TOKEN_NBCROW = -46;
	public static final byte TOKEN_OFFSET = 120;
	public static final byte TOKEN_ORDER = -87;
	public static final byte TOKEN_RETURNSTATUS = 121;
	public static final byte TOKEN_RETURNVALUE = -84;
	public static final byte TOKEN_ROW = -47;
	public static final byte TOKEN_SESSIONSTATE = -28;
	public static final byte TOKEN_SSPI = -19;
	public static final byte TOKEN_TABNAME = -92;
	public static final byte TOKEN_TVP_ROW = 1;
	public static final byte TOKEN_MSG = 101;
	public static final byte TOKEN_PARAMFMT = -20;
	public static final byte TOKEN_PARAMS = -41;
	public static final byte TOKEN_EED = -27;
	public static final byte TOKEN_CAPABILITY = -30;
	public static final byte TOKEN_LANGUAGE = 33;
	public static final byte TOKEN_ROWFMT2 = 97;
	public static final byte TOKEN_FEDAUTH = -18;
	public static final byte TOKEN_FEATURE_ACK = -82;
	public static final byte TOKEN_DYNAMIC = -26;
	/**
	 * DONE status bits. writeDoneToken tests 0x10, the DONE_COUNT bit, to decide whether the row
	 * count is kept; DONE_RPC_IN_BATCH is 0x80 written as the signed byte -128.
	 */
	public static final byte DONE_MORE = 1;
	public static final byte DONE_ERROR = 2;
	public static final byte DONE_INXACT = 4;
	public static final byte DONE_COUNT = 16;
	public static final byte DONE_ATTN = 32;
	public static final byte DONE_INPROC = 64;
	public static final byte DONE_RPC_IN_BATCH = -128;
	public static final byte STREAM_CODE_2 = 2;
	public static final byte STREAM_CODE_3 = 3;
	public static final byte STREAM_CODE_0 = 0;
	public static final byte STREAM_CODE_1 = 1;
	public static final byte STREAM_CODE_6 = 6;
	public static final byte STREAM_CODE_7 = 7;
	public static final byte STREAM_CODE_4 = 4;
	public static final byte STREAM_CODE_5 = 5;
	public static final byte STREAM_CODE_10 = 10;
	public static final byte STREAM_CODE_11 = 11;
	public static final byte STREAM_CODE_8 = 8;
	public static final byte STREAM_CODE_9 = 9;
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = 1;
	public static final byte STATE_2 = 2;
	public static final byte STATE_3 = 3;
	public static final byte STATE_4 = 4;
	public static final byte STATE_5 = 5;
	public static final byte STATE_6 = 6;
	public static final byte STATE_7 = 7;
	public static final byte STATE_8 = 8;
	public static final byte MASK_1 = 1;
	public static final byte MASK_2 = 2;
	public static final byte MASK_4 = 4;
	public static final byte MASK_5 = 5;
	public static final byte DEFAULT_FIELD_1 = 0;
	public static final byte DEFAULT_FIELD_2 = 0;
	public static final byte DEFAULT_FIELD_3 = 0;
	public static final byte DEFAULT_FIELD_4 = 5;
	public static final byte DEFAULT_FIELD_5 = 0;
	public static final byte DEFAULT_FIELD_6 = 0;
	public static final byte DEFAULT_FIELD_7 = 0;
	public static final byte DEFAULT_FIELD_8 = 5;
	public static final byte DEFAULT_FIELD_9 = 0;
	public static final byte DEFAULT_FIELD_10 = 0;
	public static final byte DEFAULT_FIELD_11 = 0;
	public static final byte DEFAULT_FIELD_12 = 1;
	public static final byte DEFAULT_FIELD_13 = 0;
	public static final byte CATEGORY_12 = 12;
	public static final byte CATEGORY_13 = 13;
	public static final byte CATEGORY_14 = 14;
	public static final byte CATEGORY_15 = 15;
	public static final byte CATEGORY_16 = 16;
	public static final byte CATEGORY_17 = 17;
	public static final byte ENABLED = 1;
	public static final byte OPTION_BIT_NONE = 0;
	public static final byte OPTION_BIT_1 = 1;
	public static final byte OPTION_BIT_2 = 2;
	public static final byte OPTION_BIT_4 = 4;
	public static final byte OPTION_BIT_8 = 8;
	public static final byte OPTION_DEFAULT = 1;
	public static final byte MODE_BIT_1 = 1;
	public static final byte MODE_BIT_2 = 2;
	public static final byte MODE_BIT_4 = 4;
	public static final byte STATUS_BIT_NONE = 0;
	public static final byte STATUS_BIT_1 = 1;
	public static final byte STATUS_BIT_2 = 2;
	public static final byte STATUS_BIT_4 = 4;
	public static final byte STATUS_BIT_8 = 8;
	public static final byte STATUS_BIT_16 = 16;
	public static final byte STATUS_BIT_32 = 32;
	public static final byte STATUS_BIT_64 = 64;
	public static final byte LEVEL_0 = 0;
	public static final byte LEVEL_1 = 1;
	public static final byte LEVEL_2 = 2;
	public static final byte LEVEL_3 = 3;
	public static final byte LEVEL_4 = 4;
	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = 1;
	public static final byte KIND_2 = 2;
	public static final byte SINGLE_COUNT = 1;
	public static final byte BLOCK_SIZE_32 = 32;
	public static final byte FALSE_VALUE = 0;
	public static final byte TRUE_VALUE = 1;
	/**
	 * ENVCHANGE type codes; readEnvChange branches on these same numbers, reading types 8 to 19
	 * only from TDS_VERSION_72 on and type 20 only from TDS_VERSION_74 on.
	 */
	public static final byte ENV_DATABASE = 1;
	public static final byte ENV_LANGUAGE = 2;
	public static final byte ENV_CHARSET = 3;
	public static final byte ENV_PACKETSIZE = 4;
	public static final byte ENV_SORT_LOCALE_ID = 5;
	public static final byte ENV_SORT_FLAGS = 6;
	public static final byte ENV_SQL_COLLATION = 7;
	public static final byte ENV_BEGIN_TRAN = 8;
	public static final byte ENV_COMMIT_TRAN = 9;
	public static final byte ENV_ROLLBACK_TRAN = 10;
	public static final byte ENV_ENLIST_DTC = 11;
	public static final byte ENV_DEFECT_TRAN = 12;
	public static final byte ENV_MIRROR_PARTNER = 13;
	public static final byte ENV_PROMOTE_TRAN = 15;
	public static final byte ENV_TRAN_MANAGER_ADDRESS = 16;
	public static final byte ENV_TRAN_ENDED = 17;
	public static final byte ENV_RESET_ACK = 18;
	public static final byte ENV_USER_INSTANCE = 19;
	public static final byte ENV_ROUTING = 20;
	/**
	 * Prelogin option tokens. readMetaDataBlock reads entries until PRELOGIN_TERMINATOR (0xFF,
	 * held as -1), and writeColumnPrelude emits tokens 0 to 4 followed by the same terminator.
	 */
	public static final byte PRELOGIN_VERSION = 0;
	public static final byte PRELOGIN_ENCRYPTION = 1;
	public static final byte PRELOGIN_INSTOPT = 2;
	public static final byte PRELOGIN_THREADID = 3;
	public static final byte PRELOGIN_MARS = 4;
	public static final byte PRELOGIN_TRACEID = 5;
	public static final byte PRELOGIN_FEDAUTHREQUIRED = 6;
	public static final byte PRELOGIN_NONCE = 7;
	public static final byte PRELOGIN_TERMINATOR = -1;
	public static final byte ENCRYPT_OFF = 0;
	public static final byte ENCRYPT_ON = 1;
	public static final byte ENCRYPT_NOT_SUPPORTED = 2;
	public static final byte ENCRYPT_REQUIRED = 3;
	/**
	 * Packet type codes for the first header byte; buildPacket takes the type as a parameter and
	 * writes its low eight bits.
	 */
	public static final short PACKET_NONE = 0;
	public static final short PACKET_SQL_BATCH = 1;
	public static final short PACKET_LOGIN = 2;
	public static final short PACKET_RPC = 3;
	public static final short PACKET_REPLY = 4;
	public static final short PACKET_ATTENTION = 6;
	public static final short PACKET_BULK_LOAD = 7;
	public static final short PACKET_TRANSACTION_MANAGER = 14;
	public static final short PACKET_LOGIN7 = 16;
	public static final short PACKET_SSPI = 17;
	public static final short PACKET_PRELOGIN = 18;
	/**
	 * Packet status bits for the second header byte, which buildPacket fills from its version
	 * argument.
	 */
	public static final short PACKET_STATUS_NORMAL = 0;
	public static final short PACKET_STATUS_EOM = 1;
	public static final short PACKET_STATUS_IGNORE = 2;
	public static final short PACKET_STATUS_RESET_CONNECTION = 8;
	public static final short PACKET_STATUS_RESET_CONNECTION_SKIP_TRAN = 16;
	public static final byte ORDER_X86 = 0;
	public static final byte ORDER_68000 = 1;
	public static final byte CHARSET_ASCII = 0;
	public static final byte CHARSET_EBCDIC = 1;
	public static final byte FLOAT_IEEE_754 = 0;
	public static final byte FLOAT_VAX = 1;
	public static final byte FLOAT_ND5000 = 2;
	public static final byte DUMPLOAD_ON = 0;
	public static final byte DUMPLOAD_OFF = 1;
	public static final byte USE_DB_OFF = 0;
	public static final byte USE_DB_ON = 32;
	public static final byte INIT_DB_WARN = 0;
	public static final byte INIT_DB_FATAL = 64;
	public static final byte SET_LANG_OFF = 0;
	public static final byte SET_LANG_ON = -128;
	public static final byte INIT_LANG_WARN = 0;
	public static final byte INIT_LANG_FATAL = 1;
	public static final byte ODBC_OFF = 0;
	public static final byte ODBC_ON = 2;
	public static final byte USER_NORMAL = 0;
	public static final byte USER_SERVER = 1;
	public static final byte USER_REMUSER = 2;
	public static final byte USER_SQLREPL = 3;
	public static final byte INTEGRATED_SECURITY_OFF = 0;
	public static final byte INTEGRATED_SECURITY_ON = 1;
	public static final byte SQL_DFLT = 0;
	public static final byte SQL_TSQL = 1;
	public static final byte OLEDB_OFF = 0;
	public static final byte OLEDB_ON = 1;
	public static final byte READ_ONLY_INTENT_OFF = 0;
	public static final byte READ_ONLY_INTENT_ON = 1;
	public static final byte CHANGE_PASSWORD_OFF = 0;
	public static final byte CHANGE_PASSWORD_ON = 1;
	public static final byte USER_INSTANCE_OFF = 0;
	public static final byte USER_INSTANCE_ON = 1;
	/**
	 * Parameter and column flag bits; COLUMN_SPARSE (256) lies above the low byte, so these flags
	 * need the two-byte field that readColumnMetadataToken reads.
	 */
	public static final short PARAM_BY_REF = 1;
	public static final short COLUMN_NULLABLE = 1;
	public static final short COLUMN_CASE_SENSITIVE = 2;
	public static final short COLUMN_UPDATEABLE = 4;
	public static final short COLUMN_IDENTITY = 16;
	public static final short COLUMN_COMPUTED = 32;
	public static final short COLUMN_FIXED_LEN_CLR = 128;
	public static final short COLUMN_SPARSE = 256;
	/**
	 * Data type codes. writeTypeDetails, readTypeInfo and readValue switch on the literal values,
	 * and the SYB_ names below reuse most of them (SYB_BIT and TYPE_BIT are both 50); SYB_UINT1 to
	 * SYB_UINTN (64 to 68), SYB_SENSITIVITY (103), SYB_LONGBINARY (-31) and SYB_INT8 (-65) add
	 * codes that the write methods do not encode.
	 */
	public static final byte TYPE_RESERVED_0 = 0;
	public static final byte TYPE_RESERVED_11 = 11;
	public static final byte TYPE_RESERVED_12 = 12;
	public static final byte TYPE_RESERVED_13 = 13;
	public static final byte TYPE_RESERVED_14 = 14;
	public static final byte TYPE_RESERVED_15 = 15;
	public static final byte TYPE_RESERVED_16 = 16;
	public static final byte TYPE_RESERVED_17 = 17;
	public static final byte TYPE_RESERVED_18 = 18;
	public static final byte TYPE_RESERVED_20 = 20;
	public static final byte TYPE_RESERVED_21 = 21;
	public static final byte TYPE_NULL = 31;
	public static final byte TYPE_INT1 = 48;
	public static final byte TYPE_BIT = 50;
	public static final byte TYPE_INT2 = 52;
	public static final byte TYPE_INT4 = 56;
	public static final byte TYPE_DATETIME4 = 58;
	public static final byte TYPE_FLT4 = 59;
	public static final byte TYPE_MONEY = 60;
	public static final byte TYPE_DATETIME = 61;
	public static final byte TYPE_FLT8 = 62;
	public static final byte TYPE_MONEY4 = 122;
	public static final byte TYPE_INT8 = 127;
	public static final byte TYPE_GUID = 36;
	public static final byte TYPE_INTN = 38;
	public static final byte TYPE_DECIMAL = 55;
	public static final byte TYPE_NUMERIC = 63;
	public static final byte TYPE_BITN = 104;
	public static final byte TYPE_DECIMALN = 106;
	public static final byte TYPE_NUMERICN = 108;
	public static final byte TYPE_FLTN = 109;
	public static final byte TYPE_MONEYN = 110;
	public static final byte TYPE_DATETIMEN = 111;
	public static final byte TYPE_DATEN = 40;
	public static final byte TYPE_TIMEN = 41;
	public static final byte TYPE_DATETIME2N = 42;
	public static final byte TYPE_DATETIMEOFFSETN = 43;
	public static final byte TYPE_CHAR = 47;
	public static final byte TYPE_VARCHAR = 39;
	public static final byte TYPE_BINARY = 45;
	public static final byte TYPE_VARBINARY = 37;
	public static final byte TYPE_BIGVARBINARY = -91;
	public static final byte TYPE_BIGVARCHAR = -89;
	public static final byte TYPE_BIGBINARY = -83;
	public static final byte TYPE_BIGCHAR = -81;
	public static final byte TYPE_NVARCHAR = -25;
	public static final byte TYPE_NCHAR = -17;
	public static final byte TYPE_XML = -15;
	public static final byte TYPE_UDT = -16;
	public static final byte TYPE_TEXT = 35;
	public static final byte TYPE_IMAGE = 34;
	public static final byte TYPE_NTEXT = 99;
	public static final byte TYPE_SSVARIANT = 98;
	public static final byte SYB_BIT = 50;
	public static final byte SYB_DATETIME = 61;
	public static final byte SYB_DATETIME4 = 58;
	public static final byte SYB_REAL = 59;
	public static final byte SYB_FLT8 = 62;
	public static final byte SYB_INT1 = 48;
	public static final byte SYB_INT2 = 52;
	public static final byte SYB_INT4 = 56;
	public static final byte SYB_UINT1 = 64;
	public static final byte SYB_UINT2 = 65;
	public static final byte SYB_UINT4 = 66;
	public static final byte SYB_UINT8 = 67;
	public static final byte SYB_MONEY = 60;
	public static final byte SYB_MONEY4 = 122;
	public static final byte SYB_DATETIMEN = 111;
	public static final byte SYB_DECIMALN = 106;
	public static final byte SYB_FLTN = 109;
	public static final byte SYB_IMAGE = 34;
	public static final byte SYB_INTN = 38;
	public static final byte SYB_UINTN = 68;
	public static final byte SYB_LONGBINARY = -31;
	public static final byte SYB_LONGCHAR = -81;
	public static final byte SYB_MONEYN = 110;
	public static final byte SYB_NUMERICN = 108;
	public static final byte SYB_TEXT = 35;
	public static final byte SYB_CHAR = 47;
	public static final byte SYB_BINARY = 45;
	public static final byte SYB_VARBINARY = 37;
	public static final byte SYB_SENSITIVITY = 103;
	public static final byte SYB_BOUNDARY = 104;
	public static final byte SYB_VARCHAR = 39;
	public static final byte SYB_GUID = 36;
	public static final byte SYB_VOID = 31;
	public static final byte SYB_INT8 = -65;
	/**
	 * Legacy column status bits; COL_STATUS_IDENTITY (192) spans two bits, 64 and 128, so a test
	 * for it needs a mask rather than equality.
	 */
	public static final short COL_STATUS_HIDDEN = 1;
	public static final short COL_STATUS_KEY = 2;
	public static final short COL_STATUS_VERSION = 4;
	public static final short COL_STATUS_ROWSTATUS = 8;
	public static final short COL_STATUS_UPDATABLE = 16;
	public static final short COL_STATUS_NULLABLE = 32;
	public static final short COL_STATUS_IDENTITY = 192;
	public static final short COL_STATUS_PADCHAR = 256;
	public static final byte FORMAT_BIT_4 = 4;
	public static final byte FORMAT_BIT_8 = 8;
	public static final byte FORMAT_BIT_16 = 16;
	public static final byte FORMAT_BIT_32 = 32;
	/**
	 * All-ones byte patterns of two, four and eight bytes. readFlaggedEntry compares the first two
	 * bytes of a request with NULL_MARKER_2_ALT to decide between a procedure id and a procedure
	 * name.
	 */
	public static final byte[] NULL_MARKER_2 = {-1, -1};
	public static final byte[] NULL_MARKER_4 = {-1, -1, -1, -1};
	public static final int NULL_LENGTH = -1;
	public static final byte EMPTY_BYTE = 0;
	public static final int EMPTY_LENGTH = 0;
	public static final byte[] NULL_MARKER_8 = {-1, -1, -1, -1, -1, -1, -1, -1};
	public static final byte[] NULL_MARKER_2_ALT = {-1, -1};
	/**
	 * Procedure id numbers; the short list here and the int list below carry the same values 1 to
	 * 15.
	 */
	public static final short SP_CURSOR = 1;
	public static final short SP_CURSOR_OPEN = 2;
	public static final short SP_CURSOR_PREPARE = 3;
	public static final short SP_CURSOR_EXECUTE = 4;
	public static final short SP_CURSOR_PREP_EXEC = 5;
	public static final short SP_CURSOR_UNPREPARE = 6;
	public static final short SP_CURSOR_FETCH = 7;
	public static final short SP_CURSOR_OPTION = 8;
	public static final short SP_CURSOR_CLOSE = 9;
	public static final short SP_EXECUTE_SQL = 10;
	public static final short SP_PREPARE = 11;
	public static final short SP_EXECUTE = 12;
	public static final short SP_PREP_EXEC = 13;
	public static final short SP_PREP_EXEC_RPC = 14;
	public static final short SP_UNPREPARE = 15;
	public static final int PHASE_1 = 1;
	public static final int PHASE_2 = 2;
	public static final int PHASE_3 = 3;
	public static final short RPC_WITH_RECOMPILE = 1;
	public static final short RPC_NO_METADATA = 2;
	public static final short RPC_REUSE_METADATA = 4;
	public static final short RPC_PARAM_BY_REF = 1;
	public static final short RPC_PARAM_DEFAULT = 2;
	/**
	 * Byte widths by scale 0 to 7 for TIME, DATETIME2 and DATETIMEOFFSET values, read by
	 * lookupScaleLength. Each DATETIME2 width is the TIME width plus 3 and each DATETIMEOFFSET
	 * width the TIME width plus 5, so scale 4 gives 4, 7 and 9.
	 */
	public static final byte[] TIME_SCALE_LENGTHS = {3, 3, 3, 4, 4, 5, 5, 5};
	public static final byte[] DATE_TIME2_SCALE_LENGTHS = {6, 6, 6, 7, 7, 8, 8, 8};
	public static final byte[] DATETIME_OFFSET_SCALE_LENGTHS = {8, 8, 8, 9, 9, 10, 10, 10};
	public static final int SP_CURSOR_ID = 1;
	public static final int SP_CURSOR_OPEN_ID = 2;
	public static final int SP_CURSOR_PREPARE_ID = 3;
	public static final int SP_CURSOR_EXECUTE_ID = 4;
	public static final int SP_CURSOR_PREP_EXEC_ID = 5;
	public static final int SP_CURSOR_UNPREPARE_ID = 6;
	public static final int SP_CURSOR_FETCH_ID = 7;
	public static final int SP_CURSOR_OPTION_ID = 8;
	public static final int SP_CURSOR_CLOSE_ID = 9;
	public static final int SP_EXECUTE_SQL_ID = 10;
	public static final int SP_PREPARE_ID = 11;
	public static final int SP_EXECUTE_ID = 12;
	public static final int SP_PREP_EXEC_ID = 13;
	public static final int SP_PREP_EXEC_RPC_ID = 14;
	public static final int SP_UNPREPARE_ID = 15;
	/**
	 * Request codes read by readSessionState: 0 and 1 carry a length-prefixed blob, 5 an isolation
	 * level and a name, 6 nothing, 7 and 8 a name and flags, and 9 a name.
	 */
	public static final int TM_GET_DTC_ADDRESS = 0;
	public static final int TM_PROPAGATE_XACT = 1;
	public static final int TM_BEGIN_XACT = 5;
	public static final int TM_PROMOTE_XACT = 6;
	public static final int TM_COMMIT_XACT = 7;
	public static final int TM_ROLLBACK_XACT = 8;
	public static final int TM_SAVE_XACT = 9;
	/**
	 * readRpcParam treats this byte, when it comes right after the parameter status from
	 * TDS_VERSION_73A on, as a parameter with no type info and no value.
	 */
	public static final byte PARAM_NO_VALUE_MARKER = -13;


	/**
	 * Gives the byte count a value or length field occupies for a type code: fixed-width types
	 * return their value width (52 gives 2, 60 to 62 give 8), while variable types return the
	 * width of their length prefix, 1 for the N and VAR types and 4 for TEXT, IMAGE, GUID, -31 and
	 * -81. readParamFormats uses it only for codes in isLengthPrefixedType's set; any other code,
	 * including 127 and -65, yields 0.
	 */
	public static int typeByteLength(int typeCode) {
		switch(typeCode) {
		case -81:
			return 4;
		case -31:
			return 4;
		case 34:
			return 4;
		case 35:
			return 4;
		case 36:
			return 4;
		case 37:
			return 1;
		case 38:
			return 1;
		case 39:
			return 1;
		case 45:
			return 1;
		case 47:
			return 1;
		case 48:
			return 1;
		case 50:
			return 1;
		case 52:
			return 2;
		case 56:
			return 4;
		case 58:
			return 4;
		case 59:
			return 4;
		case 60:
			return 8;
		case 61:
			return 8;
		case 62:
			return 8;
		case 64:
			return 1;
		case 65:
			return 2;
		case 66:
			return 4;
		case 67:
			return 8;
		case 68:
			return 1;
		case 103:
			return 1;
		case 104:
			return 1;
		case 106:
			return 1;
		case 108:
			return 1;
		case 109:
			return 1;
		case 110:
			return 1;
		case 111:
			return 1;
		case 122:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * Splits a raw packet into its header fields and payload. The fields are taken in the order
	 * buildPacket writes them: type, status, two-byte size, the two-byte value buildPacket fills
	 * with processId, packet number and a last byte, stored into RecordHeader under the field
	 * names used there.
	 */
	public static Fragment parsePacket(final byte inData[])
		throws CodecException
	{
		ByteReader rd = new ByteReader(inData);
		int fSize;
		int offset;
		short type;
		try {
			type = (short)rd.readByte();
			short status = (short) rd.readByte();
			fSize = rd.readUShort();
			offset = rd.readUShort();
			short count = (short) rd.readByte();
			byte type0 = (byte) rd.readByte();
			// A declared size larger than the array means the packet is not complete; the method
			// returns null, and callers must check for that before using the result.
			if (fSize > inData.length) {
				return null;
			}
			RecordHeader header = new RecordHeader();
			header.majorVersion = type;
			header.minorVersion = status;
			header.fileSize = fSize;
			header.offset = offset;
			header.count = count;
			header.type = type0;
			Fragment packet = new Fragment();
			packet.header = header;
			// The payload is the declared size minus the 8 header bytes: a size field of 20 in a
			// 32-byte array reads 12 payload bytes and leaves the trailing 12 bytes unread.
			packet.data = rd.readBytes(fSize - 8);
			return packet;
		} catch(Exception e1) {
			// Any read failure here is rethrown as CodecException with code 1 and the described
			// cause.
			throw new CodecException(1, ErrorUtil.describe(e1));
		}
	}

	/**
	 * Prefixes inLen bytes of inData with an 8-byte header and returns a new array. The size field
	 * counts the header too and is written high byte first in two bytes, so sizes above 65535 keep
	 * only their low 16 bits; inLen 100 gives 108, written as 0x00 0x6C.
	 */
	public static byte[] buildPacket(short type, short version, short processId, short packetNumber, byte inData[], int inLen) {
		// Packet numbers wrap at 256; with the & 255 below, 300 becomes 44 and -1 becomes 255.
		short id = (short) (packetNumber % 256);
		int outBytesSize = 8 + inLen;
		byte dtaLen[] = new byte[outBytesSize];
		dtaLen[0] = (byte)(255 & type);
		dtaLen[1] = (byte)(255 & version);
		dtaLen[2] = (byte)(255 & outBytesSize >>> 8);
		dtaLen[3] = (byte)(255 & outBytesSize);
		// Bytes 4 and 5 carry processId high byte first, and byte 7 is written as 0.
		dtaLen[4] = (byte)(255 & processId >>> 8);
		dtaLen[5] = (byte)(255 & processId);
		dtaLen[6] = (byte)(255 & id);
		dtaLen[7] = 0;
		System.arraycopy(inData, 0, dtaLen, 8, inLen);
		return dtaLen;
	}

	/**
	 * Writes the same header as buildPacket, but the payload is inLen bytes starting at offset in
	 * inData. The packet number is masked directly with & 255, which yields the same byte as
	 * buildPacket's % 256 step for every short value.
	 */
	public static byte[] buildPacketSlice(short type, short version, short processId, short packetNumber, byte inData[], int offset, int inLen) {
		int totalLen = inLen + 8;
		byte retData[] = new byte[totalLen];
		retData[0] = (byte)(255 & type);
		retData[1] = (byte)(255 & version);
		retData[2] = (byte)(255 & totalLen >>> 8);
		retData[3] = (byte)(255 & totalLen);
		retData[4] = (byte)(255 & processId >>> 8);
		retData[5] = (byte)(255 & processId);
		retData[6] = (byte)(255 & packetNumber);
		retData[7] = 0;
		// Throws ArrayIndexOutOfBoundsException when offset + inLen exceeds inData's length;
		// nothing in this method catches it.
		System.arraycopy(inData, offset, retData, 8, inLen);
		return retData;
	}

	/**
	 * Writes an int taken from intVal, a short count and then the bytes, in that order, through
	 * ExtensionUtils. count is written as given and not checked against bytes.length; any failure
	 * becomes ApiException2 with an empty first argument.
	 */
	public static void writeLongIntAndBytes(DataWriter buf, long intVal, int count, byte bytes[])
		throws ApiException2
	{
		try {
			ExtensionUtils.writeLongAsInt(buf, intVal);
			ExtensionUtils.writeShort(buf, count);
			ExtensionUtils.writeBytes(buf, bytes);
		} catch (Exception e) {
			throw new ApiException2("", ErrorUtil.describe(e));
		}
	}

	/**
	 * Serialises a login record. Fixed fields and an offset/length table go into db, the variable
	 * strings go into wb, and wb is appended to db at the end. The finished record is written to
	 * rw behind a length that counts itself.
	 */
	public static void writeLoginPacket(DataWriter rw, long version, long packetSize, long clientVersion, long processId, long connectionId,
		  byte option1, byte option2, byte option3, byte option4, long timezone, byte lcid[], String hostname, String username,
		  String password, String appname, String serverName, String libraryName, String language, String database,
		  byte clientId[], byte winAuth[])
		  throws ApiException2
	{
		try {
		ByteBuilder db = new ByteBuilder();
		// Only the low 32 bits of version are written.
		db.writeInt((int)(-1L & version));
		ExtensionUtils.writeLongAsInt(db, packetSize);
		ExtensionUtils.writeLongAsInt(db, clientVersion);
		ExtensionUtils.writeLongAsInt(db, processId);
		ExtensionUtils.writeLongAsInt(db, connectionId);
		ExtensionUtils.writeByte(db, option1);
		ExtensionUtils.writeByte(db, option2);
		ExtensionUtils.writeByte(db, option3);
		ExtensionUtils.writeByte(db, option4);
		ExtensionUtils.writeLongAsInt(db, timezone);
		ExtensionUtils.writeBytes(db, lcid);
		// variable-length data starts after the fixed part of the login record
		int idelta = 4 + 32 + 58;
		// wb collects the strings in the same order their table entries are added to db, which
		// keeps each offset equal to 94 plus the bytes already in wb.
		ByteBuilder wb = new ByteBuilder();
		byte encoded[] = ByteStreamWriter.encodeString(hostname, TdsCharsets.UTF16LE);
		wb.write(encoded);
		// Each table entry is an offset then a length. The offset counts bytes while the length
		// counts characters, so hostname "db01" is recorded with length 4 and advances idelta by
		// its 8 UTF-16LE bytes.
		ExtensionUtils.writeShort(db, idelta);
		ExtensionUtils.writeShort(db, hostname.length());
		idelta += encoded.length;
		// With integrated authentication (winAuth non-null), the user name and password entries
		// point at the current offset with length 0 and add nothing to wb.
		if (winAuth == null) {
			encoded = ByteStreamWriter.encodeString(username, TdsCharsets.UTF16LE);
			wb.write(encoded);
			ExtensionUtils.writeShort(db, idelta);
			ExtensionUtils.writeShort(db, username.length());
			idelta += encoded.length;
		} else {
			ExtensionUtils.writeShort(db, idelta);
			ExtensionUtils.writeShort(db, 0);
		}
		if (winAuth == null) {
			// The password is scrambled by transformText before encoding. The recorded length is
			// that of the scrambled string, which equals the original length because transformText
			// maps char for char.
			String passw = transformText(password);
			encoded = ByteStreamWriter.encodeString(passw, TdsCharsets.UTF16LE);
			wb.write(encoded);
			ExtensionUtils.writeShort(db, idelta);
			ExtensionUtils.writeShort(db, passw.length());
			idelta += encoded.length;
		} else {
			ExtensionUtils.writeShort(db, idelta);
			ExtensionUtils.writeShort(db, 0);
		}
		encoded = ByteStreamWriter.encodeString(appname, TdsCharsets.UTF16LE);
		wb.write(encoded);
		ExtensionUtils.writeShort(db, idelta);
		ExtensionUtils.writeShort(db, appname.length());
		idelta += encoded.length;
		encoded = ByteStreamWriter.encodeString(serverName, TdsCharsets.UTF16LE);
		wb.write(encoded);
		ExtensionUtils.writeShort(db, idelta);
		ExtensionUtils.writeShort(db, serverName.length());
		idelta += encoded.length;
		// An entry with offset 0 and length 0 sits between the server name and library name
		// entries; readFilterableColumns reads and drops the same two shorts.
		ExtensionUtils.writeShort(db, 0);
		ExtensionUtils.writeShort(db, 0);
		encoded = ByteStreamWriter.encodeString(libraryName, TdsCharsets.UTF16LE);
		wb.write(encoded);
		ExtensionUtils.writeShort(db, idelta);
		ExtensionUtils.writeShort(db, libraryName.length());
		idelta += encoded.length;
		encoded = ByteStreamWriter.encodeString(language, TdsCharsets.UTF16LE);
		wb.write(encoded);
		ExtensionUtils.writeShort(db, idelta);
		ExtensionUtils.writeShort(db, language.length());
		idelta += encoded.length;
		encoded = ByteStreamWriter.encodeString(database, TdsCharsets.UTF16LE);
		wb.write(encoded);
		ExtensionUtils.writeShort(db, idelta);
		ExtensionUtils.writeShort(db, database.length());
		idelta += encoded.length;
		// clientId is copied into the fixed part without a length, so the 94-byte start of the
		// variable data assumes six bytes here and four bytes of lcid above.
		db.write(clientId);
		// The SSPI entry records winAuth's byte length and appends the raw bytes, unlike the
		// strings, which are encoded; without winAuth the entry is offset 0, length 0.
		if (winAuth != null) {
			ExtensionUtils.writeShort(db, idelta);
			ExtensionUtils.writeShort(db, winAuth.length);
			idelta += winAuth.length;
			wb.write(winAuth);
		} else {
			ExtensionUtils.writeShort(db, 0);
			ExtensionUtils.writeShort(db, 0);
		}
		// The attach-file entry is always empty: it points at the current offset with length 0.
		byte attach[] = new byte[0];
		wb.write(attach);
		ExtensionUtils.writeShort(db, idelta);
		ExtensionUtils.writeShort(db, 0);
		idelta += 0;
		// From TDS_VERSION_72 on, an extra empty entry and a four-byte zero are added. These eight
		// bytes complete the 58 counted in the starting offset, alongside 36 bytes for the nine
		// string entries, 6 for clientId and 8 for the SSPI and attach entries.
		if (version >= 33556850L) {
			attach = new byte[0];
			wb.write(attach);
			ExtensionUtils.writeShort(db, idelta);
			ExtensionUtils.writeShort(db, 0);
			idelta += 0;
			ExtensionUtils.writeLongAsInt(db, (long)0);
		}
		db.write(wb.toByteArray());
		// The length written ahead of the record is db's size plus 4, so it counts the length
		// field itself: a 200-byte db yields 204.
		ExtensionUtils.writeLongAsInt(rw, (long) (db.length() + 4));
		rw.write(db.toByteArray());
	} catch (Exception e) {
		// A null string argument fails at its length() call or earlier, including inside
		// transformText, and reaches this handler, becoming ApiException2.
		throw new ApiException2("", StringUtil.describe(e));
	}
	}

	public static byte[] emptyByteArray() {
		return new byte[0];
	}

	/**
	 * Writes byte 33 (TOKEN_LANGUAGE), then the inner buffer's length via writeInt, then the inner
	 * buffer: a zero byte followed by value's ASCII bytes, so "go" produces a length of 3.
	 */
	public static void writeStringBlob(ByteBuilder dw, String value)
			throws ApiException2
	{
		try {
			ByteBuilder wb = new ByteBuilder();
			wb.writeByte(0);
			wb.write(ByteBuilder.encodeString(value, TdsCharsets.ASCII));
			dw.writeByte(33);
			byte bb[] = wb.getTimestamp();
			dw.writeInt(bb.length);
			dw.write(bb);
	} catch (Exception e) {
		throw new ApiException2("", StringUtil.describe(e));
	}
	}

	/**
	 * Writes a fixed-width record: most strings go into a zero-filled 30-byte field followed by a
	 * one-byte character count, with literal bytes between fields. A string whose encoded bytes
	 * exceed its field makes System.arraycopy throw, which surfaces as ApiException2.
	 */
	public static void writeLoginFields(ByteBuilder db, String ServerName, String UserID, String PassW,
		 String FullRepName, String InstName, String CommandString, String DatabaseName,
         String TempDB)
		throws ApiException2
	{
		try {
		byte tempBytes[] = new byte[30];
		byte bb[] = ByteBuilder.encodeString(ServerName, TdsCharsets.ASCII);
		System.arraycopy(bb, 0, tempBytes, 0, bb.length);
		db.write(tempBytes);
		db.writeByte(ServerName.length());
		tempBytes = new byte[30];
		bb = ByteBuilder.encodeString(UserID, TdsCharsets.ASCII);
		System.arraycopy(bb, 0, tempBytes, 0, bb.length);
		db.write(tempBytes);
		db.writeByte(UserID.length());
		tempBytes = new byte[30];
		bb = ByteBuilder.encodeString(PassW, TdsCharsets.ASCII);
		System.arraycopy(bb, 0, tempBytes, 0, bb.length);
		db.write(tempBytes);
		db.writeByte(PassW.length());
		tempBytes = new byte[30];
		bb = ByteBuilder.encodeString(FullRepName, TdsCharsets.ASCII);
		System.arraycopy(bb, 0, tempBytes, 0, bb.length);
		db.write(tempBytes);
		db.writeByte(FullRepName.length());
		// Seven literal bytes follow the FullRepName field; their values do not depend on any
		// argument.
		db.writeByte(2);
		db.writeByte(0);
		db.writeByte(6);
		db.writeByte(4);
		db.writeByte(8);
		db.writeByte(1);
		db.writeByte(0);
		tempBytes = new byte[6];
		// Copying an empty array leaves tempBytes all zero, so this step and the similar ones
		// below write runs of 6, 3, 4, 34 and 4 zero bytes.
		byte sync[] = new byte[0];
		System.arraycopy(sync, 0, tempBytes, 0, sync.length);
		db.write(tempBytes);
		tempBytes = new byte[3];
		sync = new byte[0];
		System.arraycopy(sync, 0, tempBytes, 0, sync.length);
		db.write(tempBytes);
		tempBytes = new byte[30];
		sync = ByteBuilder.encodeString(InstName, TdsCharsets.ASCII);
		System.arraycopy(sync, 0, tempBytes, 0, sync.length);
		db.write(tempBytes);
		db.writeByte(InstName.length());
		tempBytes = new byte[30];
		sync = ByteBuilder.encodeString(CommandString, TdsCharsets.ASCII);
		System.arraycopy(sync, 0, tempBytes, 0, sync.length);
		db.write(tempBytes);
		db.writeByte(CommandString.length());
		// TS packs CommandString and PassW as two ASCII strings, each prefixed by a length byte:
		// "ab" and "xyz" give 2 'a' 'b' 3 'x' 'y' 'z', seven bytes, padded to a 255-byte field and
		// followed by the count 7. More than 255 bytes in total makes the copy throw.
		ByteBuilder TS = new ByteBuilder();
		ExtensionUtils.writeByte(TS, (byte)CommandString.length());
		ExtensionUtils.writeBytes(TS, ByteBuilder.encodeString(CommandString, TdsCharsets.ASCII));
		ExtensionUtils.writeByte(TS, (byte)PassW.length());
		ExtensionUtils.writeBytes(TS, ByteBuilder.encodeString(PassW, TdsCharsets.ASCII));
		byte[] buff = TS.getTimestamp();
		tempBytes = new byte[255];
		System.arraycopy(buff, 0, tempBytes, 0, buff.length);
		db.write(tempBytes);
		db.writeByte(buff.length);
		db.writeByte(5);
		db.writeByte(0);
		db.writeByte(0);
		db.writeByte(0);
		// DatabaseName gets a 10-byte field rather than 30, so a database name longer than 10
		// ASCII bytes fails here.
		tempBytes = new byte[10];
		sync = ByteBuilder.encodeString(DatabaseName, TdsCharsets.ASCII);
		System.arraycopy(sync, 0, tempBytes, 0, sync.length);
		db.write(tempBytes);
		db.writeByte(DatabaseName.length());
		db.writeByte(5);
		db.writeByte(0);
		db.writeByte(0);
		db.writeByte(0);
		db.writeByte(0);
		db.writeByte(12);
		db.writeByte(16);
		tempBytes = new byte[30];
		sync = ByteBuilder.encodeString(TempDB, TdsCharsets.ASCII);
		System.arraycopy(sync, 0, tempBytes, 0, sync.length);
		db.write(tempBytes);
		db.writeByte(TempDB.length());
		db.writeByte(0);
		tempBytes = new byte[4];
		sync = new byte[0];
		System.arraycopy(sync, 0, tempBytes, 0, sync.length);
		db.write(tempBytes);
		db.writeByte(8);
		db.writeByte(0);
		db.writeByte(0);
		db.writeByte(0);
		db.writeByte(0);
		tempBytes = new byte[34];
		sync = new byte[0];
		System.arraycopy(sync, 0, tempBytes, 0, sync.length);
		db.write(tempBytes);
		db.writeByte(0);
		db.writeByte(1);
		tempBytes = new byte[6];
		// The literal "8000" goes into a 6-byte field, followed by a length byte of 4.
		sync = ByteBuilder.encodeString("8000", TdsCharsets.ASCII);
		System.arraycopy(sync, 0, tempBytes, 0, sync.length);
		db.write(tempBytes);
		db.writeByte("8000".length());
		tempBytes = new byte[4];
		sync = new byte[0];
		System.arraycopy(sync, 0, tempBytes, 0, sync.length);
		db.write(tempBytes);
		db.write(emptyByteArray());
	} catch (Exception e) {
		throw new ApiException2("", StringUtil.describe(e));
	}
	}

	/**
	 * Writes a prelogin option table and its data. The table has five 5-byte entries (token,
	 * two-byte offset, two-byte length) plus the terminator, so data begins at offset 26; tracing
	 * the offsets gives VERSION 26/6, ENCRYPTION 32/1, INSTOPT 33/1, THREADID 34/0 and MARS 34/1,
	 * 35 bytes in all.
	 */
	public static void writeColumnPrelude(ByteBuilder dw, int rowCount, short eventCount, boolean finalFlag)
		throws CodecException
	{
		try {
		// option table: five entries of five bytes each plus the terminator
		int offset1 = 5 * 5 + 1;
		dw.writeByte(0);
		dw.writeShort(offset1);
		dw.writeShort(6);
		offset1 += 6;
		dw.writeByte(1);
		dw.writeShort(offset1);
		dw.writeShort(1);
		offset1++;
		byte result[] = ByteBuilder.encodeString("", TdsCharsets.ASCII);
		// The instance name is empty, so its entry holds only the terminating zero byte: length 0
		// + 1 = 1.
		int entryLength = result.length + 1;
		dw.writeByte(2);
		dw.writeShort(offset1);
		dw.writeShort(entryLength);
		offset1 += entryLength;
		dw.writeByte(3);
		dw.writeShort(offset1);
		// THREADID gets length 0 and offset1 is not advanced, so MARS shares offset 34.
		dw.writeShort(0);
		dw.writeByte(4);
		dw.writeShort(offset1);
		dw.writeShort(1);
		dw.writeByte(-1);
		// The six VERSION bytes are rowCount as an int and eventCount as a short. Then come the
		// encryption byte 0, the empty instance name with its zero terminator, and the MARS byte,
		// which is 1 when finalFlag is set.
		dw.writeInt(rowCount);
		dw.writeShort(eventCount);
		dw.writeByte(0);
		dw.write(result);
		dw.writeByte(0);
		dw.writeByte(finalFlag ? 1 : 0);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Builds an INFO token (-85, TOKEN_INFO). The body is assembled in buff first because its
	 * length must precede it as a two-byte little-endian value. Body order is the number as 4
	 * bytes LE, p3, p4, p5 through writeVarStringShort, p6 and p7 through writeVarString, then p8.
	 */
	public static void writeMessageToken(ByteBuilder dw, long wireVersion, int errorNumber, byte p3, byte p4, String p5, String p6, String p7, int p8)
		throws CodecException
	{
		try {
		ByteBuilder buff = new ByteBuilder();
		buff.writeIntLE(errorNumber);
		buff.writeByte(p3);
		buff.writeByte(p4);
		ExtensionUtils.writeVarStringShort(buff, p5);
		ExtensionUtils.writeVarString(buff, p6);
		ExtensionUtils.writeVarString(buff, p7);
		// The line number takes 4 bytes from TDS_VERSION_72 on and 2 bytes before it, matching
		// readInfoToken and readErrorToken.
		if (wireVersion >= 33556850L)
			buff.writeIntLE(p8);
		else
			buff.writeShortLE(p8);
		byte send[] = buff.getTimestamp();
		dw.writeByte(-85);
		dw.writeShortLE(send.length);
		dw.write(send);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Uses the same body layout as writeMessageToken but under the ERROR token byte -86.
	 * errorState is written before errorClass, the order in which readErrorToken reads them back
	 * as stat and val.
	 */
	public static void writeErrorToken(ByteBuilder dw, long wireVersion, int errorNumber, byte errorState, byte errorClass, String errorMsg, String serverName,
		String procName, int lineNumber)
		throws CodecException
	{
		try {
		ByteBuilder buff = new ByteBuilder();
		buff.writeIntLE(errorNumber);
		buff.writeByte(errorState);
		buff.writeByte(errorClass);
		ExtensionUtils.writeVarStringShort(buff, errorMsg);
		ExtensionUtils.writeVarString(buff, serverName);
		ExtensionUtils.writeVarString(buff, procName);
		if (wireVersion >= 33556850L)
			buff.writeIntLE(lineNumber);
		else
			buff.writeShortLE(lineNumber);
		byte b1[] = buff.getTimestamp();
		dw.writeByte(-86);
		dw.writeShortLE(b1.length);
		dw.write(b1);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Writes an ENVCHANGE token (-29): the change type byte, then oldVal before newVal, the
	 * reverse of the parameter order, each through writeVarString. The body length goes first as
	 * two bytes LE.
	 */
	public static void writeEnvChangeStrings(ByteBuilder dw, byte changeType, String newVal, String oldVal)
		throws CodecException
	{
		try {
		ByteBuilder buff = new ByteBuilder();
		buff.writeByte(changeType);
		ExtensionUtils.writeVarString(buff, oldVal);
		ExtensionUtils.writeVarString(buff, newVal);
		byte send[] = buff.getTimestamp();
		dw.writeByte(-29);
		dw.writeShortLE(send.length);
		dw.write(send);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Byte-array form of writeEnvChangeStrings with the same old-then-new order; readEnvChange
	 * reads type 7 values back as byte arrays.
	 */
	public static void writeEnvChangeBytes(ByteBuilder dw, byte changeType, byte newVal[], byte oldVal[])
		throws CodecException
	{
		try {
		ByteBuilder buff = new ByteBuilder();
		buff.writeByte(changeType);
		ExtensionUtils.writeVarBytes(buff, oldVal);
		ExtensionUtils.writeVarBytes(buff, newVal);
		byte send[] = buff.getTimestamp();
		dw.writeByte(-29);
		dw.writeShortLE(send.length);
		dw.write(send);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Writes a LOGINACK token (-83): the interface byte, the low 32 bits of wireVersion
	 * little-endian, programName through writeVarString, and programVersion through writeInt,
	 * which is not the LE variant used for the version.
	 */
	public static void writeReturnValueToken(ByteBuilder dw, long wireVersion, byte interfaceType, String programName, int programVersion)
		throws CodecException
	{
		try {
		ByteBuilder buff = new ByteBuilder();
		buff.writeByte(interfaceType);
		buff.writeIntLE((int)wireVersion);
		ExtensionUtils.writeVarString(buff, programName);
		buff.writeInt(programVersion);
		byte send[] = buff.getTimestamp();
		dw.writeByte(-83);
		dw.writeShortLE(send.length);
		dw.write(send);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Writes a DONE token (-3): status and p3 as two-byte LE values, then the row count. The count
	 * is zeroed unless the 0x10 (DONE_COUNT) bit of eventCount is set, so status 0x11 keeps 42
	 * while status 0x01 writes 0. From TDS_VERSION_72 on the count takes 8 bytes; before that it
	 * is cut to an int.
	 */
	public static void writeDoneToken(ByteBuilder dw, long wireVersion, short eventCount, short p3, long rowCount)
		throws CodecException
	{
		try {
		dw.writeByte(-3);
		dw.writeShortLE(eventCount);
		dw.writeShortLE(p3);
		if ((eventCount & 0x10) == 0)
			rowCount = 0L;
		if (wireVersion >= 33556850L)
			dw.writeLongLE(rowCount);
		else
			dw.writeIntLE((int)rowCount);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	public static void writeCollation(ByteBuilder dw, long wireVersion, Asn1Encodable val)
		throws CodecException
	{
		// A collation follows the type only from TDS 7.1 on.
		if (wireVersion < TDS_VERSION_71)
			return;
		try {
		// The collation value is split into 5 bytes: bits 8 to 39 as an int, then the low byte,
		// the order readCollation reassembles; 0x1234567810 gives the int 0x12345678 and then the
		// byte 0x10. A null val fails here and becomes CodecException.
		long txt = val.getValue();
		byte b1 = (byte)(int)(255L & txt);
		dw.writeInt((int)(-1L & txt >>> 8));
		dw.writeByte(b1);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Caps precision at 38 and scale at the capped precision: 40/39 becomes 38/38 and 10/12
	 * becomes 10/10. Both values are signed bytes, so only these upper bounds are applied;
	 * wireVersion is not consulted.
	 */
	public static void writeLengthPrecision(ByteBuilder dw, long wireVersion, byte length, byte decimals)
		throws CodecException
	{
		if (length > 38)
			length = 38;
		if (decimals > length)
			decimals = length;
		try {
		dw.writeByte(length);
		dw.writeByte(decimals);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Narrows the ColumnValue2 length to a short and precision and scale to bytes, so lengths
	 * beyond the short range wrap before writeTypeDetails sees them.
	 */
	public static void writeTypeInfo(ByteBuilder dw, long wireVersion, ColumnValue2 type)
		throws CodecException
	{
		writeTypeDetails(dw, wireVersion, type.typeCode, (short)(int)type.length, (byte)type.precision, (byte)type.scale, type.collation);
	}

	/**
	 * Writes the type code and the type-specific metadata readTypeInfo expects back for it. String
	 * types carry a two-byte LE length and, from TDS_VERSION_71 on, a collation; fixed-width types
	 * carry nothing; N types carry one length byte. Unsupported codes throw, and the outer catch
	 * rewraps even those as CodecException code 0 with the described cause.
	 */
	public static void writeTypeDetails(ByteBuilder dw, long wireVersion, byte typeCode, short length, byte lp, byte scale, Asn1Encodable collation)
		throws CodecException
	{
		try {
		switch (typeCode)
		{
		case -25:
			dw.writeByte(typeCode);
			dw.writeShortLE(length);
			writeCollation(dw, wireVersion, collation);
			break;

		case -16:
			throw new CodecException(0, MessageFormatter2.unsupportedType("UDTTYPE"));

		case -15:
			throw new CodecException(0, MessageFormatter2.unsupportedType("XMLTYPE"));

		case -91:
			dw.writeByte(typeCode);
			dw.writeShortLE(length);
			break;

		case -89:
			dw.writeByte(typeCode);
			dw.writeShortLE(length);
			writeCollation(dw, wireVersion, collation);
			break;

		case -83:
			dw.writeByte(typeCode);
			dw.writeShortLE(length);
			break;

		case -81:
			dw.writeByte(typeCode);
			dw.writeShortLE(length);
			writeCollation(dw, wireVersion, collation);
			break;

		case -17:
			dw.writeByte(typeCode);
			dw.writeShortLE(length);
			writeCollation(dw, wireVersion, collation);
			break;

		case 31:
		case 48:
		case 50:
		case 52:
		case 56:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 122:
		case 127:
			dw.writeByte(typeCode);
			break;

		case 34:
			throw new CodecException(0, MessageFormatter2.unsupportedType("IMAGETYPE"));

		case 35:
			// TEXT and NTEXT announce the maximum lengths Integer.MAX_VALUE and 2147483646;
			// readTypedValueFromWna looks for exactly these values to skip a text pointer.
			dw.writeByte(typeCode);
			dw.writeIntLE(Integer.MAX_VALUE);
			writeCollation(dw, wireVersion, collation);
			break;

		case 36:
			dw.writeByte(typeCode);
			dw.writeByte((byte) length);
			break;

		case 37:
			throw new CodecException(0, MessageFormatter2.unsupportedType("VARBINARYTYPE"));

		case 38:
			dw.writeByte(typeCode);
			dw.writeByte((byte) length);
			break;

		case 39:
			throw new CodecException(0, MessageFormatter2.unsupportedType("VARCHARTYPE"));

		case 40:
			dw.writeByte(typeCode);
			break;

		case 41:
			dw.writeByte(typeCode);
			dw.writeByte(scale);
			break;

		case 42:
			dw.writeByte(typeCode);
			dw.writeByte(scale);
			break;

		case 45:
			throw new CodecException(0, MessageFormatter2.unsupportedType("BINARYTYPE"));

		case 47:
			throw new CodecException(0, MessageFormatter2.unsupportedType("CHARTYPE"));

		case 55:
			throw new CodecException(0, MessageFormatter2.unsupportedType("DECIMALTYPE"));

		case 43:
			throw new CodecException(0, MessageFormatter2.unsupportedType("DATETIMEOFFSETNTYPE"));

		case 63:
			throw new CodecException(0, MessageFormatter2.unsupportedType("NUMERICTYPE"));

		// The variant type is written with the fixed maximum 8009, whatever length is.
		case 98:
			dw.writeByte(typeCode);
			dw.writeIntLE(8009);
			break;

		case 99:
			dw.writeByte(typeCode);
			dw.writeIntLE(2147483646);
			writeCollation(dw, wireVersion, collation);
			break;

		case 104:
			dw.writeByte(typeCode);
			dw.writeByte(length);
			break;

		case 108:
		case 106:
			// DECIMALN and NUMERICN add precision and scale after the length byte, clamped by
			// writeLengthPrecision.
			dw.writeByte(typeCode);
			dw.writeByte(length);
			writeLengthPrecision(dw, wireVersion, lp, scale);
			break;

		case 109:
			dw.writeByte(typeCode);
			dw.writeByte(length);
			break;

		case 110:
			dw.writeByte(typeCode);
			dw.writeByte(length);
			break;

		case 111:
			dw.writeByte(typeCode);
			dw.writeByte(length);
			break;

		default:
			throw new CodecException(0, MessageFormatter2.unknownType(typeCode));
		}
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Unpacks the ColumnValue2 into the separate arguments writeColumnInfoFull takes, narrowing
	 * length, precision and scale as writeTypeInfo does.
	 */
	public static void writeColumnInfo(ByteBuilder dw, long wireVersion, String value[], String value1, int rateColumn, ColumnValue2 rate, short columnType)
		throws CodecException
	{
		writeColumnInfoFull(dw, wireVersion, value, value1, rateColumn, rate.typeCode, (short)(int)rate.length, (byte)rate.precision, (byte)rate.scale, columnType, rate.collation);
	}

	/**
	 * Writes one column description: user type, two-byte flags, type info, optional table name
	 * parts and the column name. From the call above, rate is the type code, xApiName the length,
	 * apiName the precision, dataSource the scale and endpoint the collation.
	 */
	public static void writeColumnInfoFull(ByteBuilder dw, long wireVersion, String value[], String value1, int rateColumn, byte rate, short xApiName, byte apiName, byte dataSource, short columnType, Asn1Encodable endpoint)
		throws CodecException
	{
		try {
		// The user type takes 4 bytes from TDS_VERSION_72 on and 2 bytes before.
		if (wireVersion >= 33556850L)
			dw.writeIntLE(rateColumn);
		else
			dw.writeShortLE(rateColumn);
		dw.writeShortLE(columnType);
		writeTypeDetails(dw, wireVersion, rate, xApiName, apiName, dataSource, endpoint);
		switch (rate)
		{
		// Table name parts follow TEXT, NTEXT and IMAGE, but writeTypeDetails already throws for
		// IMAGE (34), so only TEXT and NTEXT get here; a null array writes a count of 0.
		case 34:
		case 35:
		case 99:
			int i;
			if (value == null)
				i = 0;
			else
				i = value.length;

			dw.writeByte(i);
			for (int k = 0; k < i; k++)
				ExtensionUtils.writeVarStringShort(dw, value[k]);
			break;
		}
		ExtensionUtils.writeVarString(dw, value1);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Writes a TABNAME token. The token byte -92 goes into dw before the version check, so below
	 * TDS_VERSION_71 the call fails with that byte already written. The body is a count byte and
	 * each name through writeVarStringShort, preceded by its two-byte LE length.
	 */
	public static void writeTableNames(ByteBuilder dw, long wireVersion, String tables[])
		throws CodecException
	{
		try {
		dw.writeByte(-92);
		if (wireVersion < 113L)
		{
			throw new CodecException(0, MessageFormatter2.unsupportedBefore("write TABNAME", "<7.1"));
		}
		ByteBuilder out = new ByteBuilder();
		out.writeByte(tables.length);
		for (String value : tables)
		{
			ExtensionUtils.writeVarStringShort(out, value);
		}
		byte data[] = out.getTimestamp();
		dw.writeShortLE(data.length);
		dw.write(data);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Writes a COLINFO token (-91): for each ordinal a triple of the 1-based column number, 1 and
	 * the ordinal byte, so {0, 2} gives 01 01 00 02 01 02 under a length of 6. Column numbers are
	 * cast to byte and wrap after 255.
	 */
	public static void writeOrdinalBytes(ByteBuilder dw, byte ordinals[])
		throws CodecException
	{
		try {
		dw.writeByte(-91);
		ByteBuilder data = new ByteBuilder();
		for (int i = 0; i < ordinals.length; i++)
			writeTriple(data, (byte)(i + 1), (byte)1, ordinals[i]);

		byte wh[] = data.getTimestamp();
		dw.writeShortLE(wh.length);
		dw.write(wh);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	public static void writeTriple(ByteBuilder dw, byte rpcType, byte p3, byte p4)
		throws CodecException
	{
		try {
		dw.writeByte(rpcType);
		dw.writeByte(p3);
		dw.writeByte(p4);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Writes the DONEINPROC token (-1) with the same layout as writeDoneToken, but the row count
	 * is written as given whatever the status bits are.
	 */
	public static void writeDoneBlock(ByteBuilder dw, long wireVersion, short info, short statements, long rowCount)
		throws CodecException
	{
		try {
		dw.writeByte(-1);
		dw.writeShortLE(info);
		dw.writeShortLE(statements);
		if (wireVersion >= 33556850L)
			dw.writeLongLE(rowCount);
		else
			dw.writeIntLE((int)rowCount);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Writes RETURNSTATUS (121) followed by the status as a four-byte LE int.
	 */
	public static void writeReturnStatus(ByteBuilder dw, int status)
		throws CodecException
	{
		try {
		dw.writeByte(121);
		dw.writeIntLE(status);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Writes a RETURNVALUE token (-84): ordinal LE, name, status flags, user type (4 bytes from
	 * TDS_VERSION_72 on, else 2), the dataType short through writeShort rather than the LE
	 * variant, then the type info and the value, both driven by apiName.
	 */
	public static void writeRpcParam(ByteBuilder dw, long wireVersion, short paramIndex, String paramName, byte paramFlags, int rate, short dataType, ColumnValue2 apiName, Object inValue)
		throws CodecException
	{
		try {
		dw.writeByte(-84);
		dw.writeShortLE(paramIndex);
		ExtensionUtils.writeVarString(dw, paramName);
		dw.writeByte(paramFlags);
		if (wireVersion >= 33556850L)
			dw.writeIntLE(rate);
		else
			dw.writeShortLE(rate);
		dw.writeShort(dataType);
		writeTypeInfo(dw, wireVersion, apiName);
		writeRowValueFromType(dw, wireVersion, apiName, inValue);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
	}

	/**
	 * Writes the single byte 16; the empty-array write after it adds nothing.
	 */
	public static void writeEmptyRow(ByteBuilder dest)
			throws CodecException {
		try {
			dest.writeByte(16);
			byte nullValue[] = new byte[0];
			dest.write(nullValue);
		} catch (Exception e) {
			throw new CodecException(0, ErrorUtil.describe(e));
		}
	}

	public static void writeEmptyValue(ByteBuilder dest)
			throws CodecException {
		try {
			byte nullValue[] = new byte[0];
			dest.write(nullValue);
		} catch (Exception e) {
			throw new CodecException(0, ErrorUtil.describe(e));
		}
	}

	/**
	 * For TEXT, NTEXT and IMAGE a non-null value is preceded by the byte 16 from writeEmptyRow,
	 * and a null value gets no prefix. The value itself is then written by writeTypedValue with
	 * the same arguments.
	 */
	public static void writeRowValue(ByteBuilder dest, long tdsVer, byte dataTypeId, Asn1Encodable collation, int rate, short wireType, short Column, Object value)
	throws CodecException
{
	switch (dataTypeId)
	{
	case 35:
	case 99:
	case 34:
		if (value != null)
		{
			writeEmptyRow(dest);
			writeEmptyValue(dest);
		}
		break;
	}

	writeTypedValue(dest, tdsVer, dataTypeId, collation, rate, wireType, Column, value);
}

	/**
	 * Passes the type's length narrowed to int as rate, its precision in the wireType slot and its
	 * scale in the Column slot.
	 */
	public static void writeRowValueFromType(ByteBuilder dest, long tdsVer, ColumnValue2 type, Object value)
	throws CodecException
{
	writeTypedValue(dest, tdsVer, type.typeCode, type.collation, (int)type.length, type.precision, type.scale, value);
}

	/**
	 * Dispatches on the type code to the matching ExtensionUtils writer, handing rate, wireType
	 * and Column on unchanged. Codes without a case, such as the unsigned SYB codes 64 to 68 or
	 * -65, fall to default and write nothing, without an error.
	 */
	public static void writeTypedValue(ByteBuilder dest, long tdsVer, byte dataTypeId, Asn1Encodable collation, int rate, short wireType, short Column, Object value)
		throws CodecException
{
	try {
	switch (dataTypeId)
	{
	case -91:
		ExtensionUtils.writeBigVarBinary(dest, tdsVer, rate, wireType, Column, value);
		break;
	case -89:
		ExtensionUtils.writeBigVarChar(dest, tdsVer, collation, rate, wireType, Column, value);
		break;
	case -83:
		ExtensionUtils.writeBigBinaryFixed(dest, rate, wireType, Column, value);
		break;
	case -81:
		ExtensionUtils.writeCharFixed(dest, collation, rate, wireType, Column, value);
		break;
	case -25:
		ExtensionUtils.writeBigVarCharUnicode(dest, tdsVer, rate, wireType, Column, value);
		break;
	case -17:
		ExtensionUtils.writeNCharFixed(dest, rate, wireType, Column, value);
		break;
	case -16:
		ExtensionUtils.writeUdtUnsupported(dest, rate, wireType, Column, value);
		break;
	case -15:
		ExtensionUtils.writeXmlUnsupported(dest, rate, wireType, Column, value);
		break;
	case 31:
		ExtensionUtils.writeNullType(dest, value);
		break;
	case 34:
		ExtensionUtils.writeImageValue(dest, rate, wireType, Column, value);
		break;
	case 35:
		ExtensionUtils.writeTextValue(dest, collation, rate, wireType, Column, value);
		break;
	case 36:
		ExtensionUtils.writeGuidValue(dest, value);
		break;
	case 37:
		ExtensionUtils.writeVarbinaryN(dest, rate, wireType, Column, value);
		break;
	case 38:
		ExtensionUtils.writeIntNValue(dest, rate, wireType, Column, value);
		break;
	case 39:
		ExtensionUtils.writeVarcharN(dest, rate, wireType, Column, value);
		break;
	case 40:
		ExtensionUtils.writeDateValue(dest, value);
		break;
	case 41:
		ExtensionUtils.writeTime(dest, rate, Column, value);
		break;
	case 42:
		ExtensionUtils.writeDateTime2(dest, rate, Column, value);
		break;
	case 43:
		ExtensionUtils.writeDateTimeOffsetN(dest, rate, wireType, Column, value);
		break;
	case 45:
		ExtensionUtils.writeBinaryFixed(dest, rate, wireType, Column, value);
		break;
	case 47:
		ExtensionUtils.writeCharN(dest, rate, wireType, Column, value);
		break;
	case 48:
		ExtensionUtils.writeInt1Value(dest, value);
		break;
	case 50:
		ExtensionUtils.writeBitValue(dest, value);
		break;
	case 52:
		ExtensionUtils.writeInt2Value(dest, value);
		break;
	case 55:
	case 63:
		ExtensionUtils.writeDecimalNValue(dest, rate, wireType, Column, value);
		break;
	case 56:
		ExtensionUtils.writeInt4Value(dest, value);
		break;
	case 58:
		ExtensionUtils.writeDateTime4Value(dest, value);
		break;
	case 59:
		ExtensionUtils.writeFloat4Value(dest, value);
		break;
	case 60:
		ExtensionUtils.writeMoneyValue(dest, value);
		break;
	case 61:
		ExtensionUtils.writeDateTimeValue(dest, value);
		break;
	case 62:
		ExtensionUtils.writeFloat8Value(dest, value);
		break;
	case 98:
		ExtensionUtils.writeSsVariant(dest, rate, wireType, Column, value);
		break;
	case 99:
		ExtensionUtils.writeNTextValue(dest, rate, wireType, Column, value);
		break;
	case 104:
		ExtensionUtils.writeBitNValue(dest, rate, value);
		break;
	case 106:
	case 108:
		ExtensionUtils.writeDecimalValue(dest, rate, wireType, Column, value);
		break;
	case 109:
		ExtensionUtils.writeFloatNValue(dest, rate, wireType, Column, value);
		break;
	case 110:
		ExtensionUtils.writeMoneyNValue(dest, rate, wireType, Column, value);
		break;
	case 111:
		ExtensionUtils.writeDateTimeNValue(dest, rate, wireType, Column, value);
		break;
	case 122:
		ExtensionUtils.writeMoney4Value(dest, value);
		break;
	case 127:
		ExtensionUtils.writeInt8Value(dest, value);
		break;
	default:
		break;
	}
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
}

	/**
	 * Writes the token byte -2 (TOKEN_DONEPROC) followed by the same status, count and
	 * version-dependent row count layout as writeDoneBlock.
	 */
	public static void writeDoneInProc(ByteBuilder dw, long wireVersion, short info, short statements, long rowCount)
		throws CodecException
{
	try {
	dw.writeByte(-2);
	dw.writeShortLE(info);
	dw.writeShortLE(statements);
	if (wireVersion >= 33556850L)
		dw.writeLongLE(rowCount);
	else
		dw.writeIntLE((int)rowCount);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
}

	/**
	 * Reads a prelogin option table. Each entry is a token byte, a two-byte offset and a two-byte
	 * length, and the offset is used as an absolute reader position, so position 0 must be the
	 * first byte of the table. The loop stops at PRELOGIN_TERMINATOR and returns the filled
	 * MetaDataBlock.
	 */
	public static MetaDataBlock readMetaDataBlock(ByteReader ds)
		throws CodecException
{
	try {
	MetaDataBlock entry = new MetaDataBlock();
	for (;;)
	{
		byte packetType = (byte)ds.readByte();
		if (packetType == PRELOGIN_TERMINATOR)
			return entry;
		int ps = ds.readUShort();
		int tokenType = ds.readUShort();
		try
		{
			// mark() saves the position just after the entry's five bytes; the finally block's
			// reset() returns there even when the option read throws, so the next pass starts at
			// the next entry.
			ds.mark();
			ds.setPosition(ps);
			// An offset at or past the end leaves the option unread, so those fields keep their
			// defaults.
			if (ds.hasRemaining())
			{
				if (packetType == PRELOGIN_VERSION)
				{
					entry.sequence = ds.readLong();
					entry.width = (short)ds.readUShort();
				} else
				if (packetType == PRELOGIN_ENCRYPTION)
				{
					entry.kind = (byte)ds.readByte();
				} else
				if (packetType == PRELOGIN_INSTOPT)
				{
					// The instance option's length includes a terminating byte, so one fewer ASCII
					// byte is read: length 1 gives an empty string.
					entry.text = ds.readAscii(tokenType - 1);
				} else
				if (packetType == PRELOGIN_THREADID)
				{
					entry.count = ds.readLong();
				} else
				if (packetType == PRELOGIN_MARS)
				{
					entry.mode = (byte)ds.readByte();
				} else
				if (packetType == PRELOGIN_TRACEID)
				{
					ds.readInto(entry.uuidA, 16);
					ds.readInto(entry.hashBytes, 20);
				} else
				if (packetType == PRELOGIN_FEDAUTHREQUIRED)
				{
					entry.flag = (byte)ds.readByte();
				} else
				if (packetType == PRELOGIN_NONCE)
				{
					ds.readInto(entry.keyBytes, 32);
				} else
				{
					// An unknown token fails the whole read; the outer catch rethrows it as
					// CodecException code 1.
					throw new CodecException(1, MessageFormatter2.unknownOption(packetType));
				}
			}
		}
		finally {
			ds.reset();
		}
	}
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

	/**
	 * Reads a login record in the field order writeLoginPacket uses. Each string field is an
	 * offset and a length read as two shorts; Java evaluates call arguments left to right, so the
	 * offset short is always read before the length.
	 */
	public static FilterableColumns readFilterableColumns(ByteReader ds)
		throws CodecException
	{
		try {
			FilterableColumns entry = new FilterableColumns();
			entry.totalLength = ds.readInt();
			entry.tdsVersion = ds.readLong();
			entry.packetSize = ds.readInt();
			entry.clientVersion = ds.readInt();
			entry.clientPid = ds.readInt();
			entry.connectionId = ds.readInt();
			entry.optionFlags1 = (byte)ds.readByte();
			entry.optionFlags2 = (byte)ds.readByte();
			entry.typeFlags = (byte)ds.readByte();
			entry.optionFlags3 = (byte)ds.readByte();
			// The time zone is read as an int, and the byte cast keeps only its low eight bits.
			entry.clientTimeZone = (byte)ds.readInt();
			ds.readInto(entry.clientLcid, 4);
			entry.hostName = TdsValueReader.readHexStringAt(ds, ds.readShort(), ds.readShort());
			entry.userName = TdsValueReader.readHexStringAt(ds, ds.readShort(), ds.readShort());
			// The password fields use readHexEncodedAt where the other strings use
			// readHexStringAt; writeLoginPacket scrambles the password with transformText.
			entry.password = TdsValueReader.readHexEncodedAt(ds, ds.readShort(), ds.readShort());
			entry.appName = TdsValueReader.readHexStringAt(ds, ds.readShort(), ds.readShort());
			entry.serverName = TdsValueReader.readHexStringAt(ds, ds.readShort(), ds.readShort());
			// These two shorts are the empty entry writeLoginPacket places between the server name
			// and library name; they are read and dropped.
			ds.readShort();
			ds.readShort();
			entry.interfaceName = TdsValueReader.readHexStringAt(ds, ds.readShort(), ds.readShort());
			entry.language = TdsValueReader.readHexStringAt(ds, ds.readShort(), ds.readShort());
			entry.database = TdsValueReader.readHexStringAt(ds, ds.readShort(), ds.readShort());
			ds.readInto(entry.clientId, 6);
			entry.sspi = TdsValueReader.readBytesAt(ds, ds.readShort(), ds.readShort());
			entry.attachDbFile = TdsValueReader.readHexStringAt(ds, ds.readShort(), ds.readShort());
			// The new-password entry is read only from TDS_VERSION_72 on, matching the extra entry
			// writeLoginPacket adds for those versions.
			if (entry.tdsVersion >= 33556850L)
				entry.newPassword = TdsValueReader.readHexEncodedAt(ds, ds.readShort(), ds.readShort());
			entry.sspiLength = ds.readInt();
			return entry;
		} catch (Exception e) {
			throw new CodecException(1, ErrorUtil.describe(e));
		}
	}

	/**
	 * Reads an optional header and the rest of the buffer as UTF-16LE text. The header is read
	 * only above TDS_VERSION_72, not at it; the reader then moves to the header's total length as
	 * an absolute position, so the header must start at position 0, and a total length of 22
	 * starts the text at byte 22.
	 */
	public static ValueWithHeader readValueWithHeader(ByteReader buf, long tdsVer)
		throws CodecException
	{
		try {
			ValueWithHeader entry = new ValueWithHeader();
			if (tdsVer > 33556850L) {
				entry.header = readVariantHeader(buf);
				buf.setPosition(entry.header.totalLength);
			}
			entry.text = buf.readRemainingUtf16();
			return entry;
		} catch (Exception e) {
			throw new CodecException(1, ErrorUtil.describe(e));
		}
	}

	/**
	 * Reads a procedure request: an optional header above TDS_VERSION_72, the procedure given as
	 * an id or a name, a short of options, then parameters until the reader is empty or
	 * isItemRecord returns false.
	 */
	public static FlaggedEntry readFlaggedEntry(TdsInput ds, long tdsVer)
		throws CodecException
	{
		try {
			FlaggedEntry entry = new FlaggedEntry();
			if (tdsVer > 33556850L)
				entry.header = readVariantHeader(ds);
			// The first two bytes are peeked. Two 0xFF bytes (NULL_MARKER_2_ALT) mean a short
			// procedure id follows; otherwise reset() rewinds so the same bytes are read as the
			// name's two-byte length.
			ds.mark();
			byte ib[] = ds.readBytes(2);
			if (ib[0] == NULL_MARKER_2_ALT[0] && ib[1] == NULL_MARKER_2_ALT[1])
				entry.procId = ds.readShort();
			else
			{
				ds.reset();
				entry.procName = TdsValueReader.readUnicodeUShortLenString(ds);
			}
			entry.optionFlags = ds.readShort();
			Vector<FlaggedValue> v = new Vector<FlaggedValue>();
			while (ds.hasRemaining() && isItemRecord(ds, tdsVer))
			{
				v.add(readRpcParam(ds, tdsVer));
			}
			// Parameters are gathered in a Vector and copied to an array; with no parameters the
			// result is an empty array, not null.
			entry.parameters = v.toArray(new FlaggedValue[v.size()]);
			return entry;
		} catch (Exception e) {
			throw new CodecException(1, ErrorUtil.describe(e));
		}
	}

	/**
	 * Reads one byte and returns false when it is the end marker for this version, -128 (0x80)
	 * below TDS_VERSION_72 or -1 (0xFF) from it on, or when it is -2 (0xFE); any other byte gives
	 * true.
	 */
	public static boolean isItemRecord(ByteReader ds, long tdsVer)
		throws CodecException
	{
		boolean retVal = true;
		int eof = -128;
		if (tdsVer >= 33556850L)
			eof = -1;
		int error = -2;
		try {
			int pos = ds.getPosition() + 1;
			byte eTag = (byte)ds.readByte();
			if (eTag == eof || eTag == error)
				retVal = false;
			ds.setPosition(pos);
			return retVal;
		} catch (Exception e) {
			throw new CodecException(1, ErrorUtil.describe(e));
		}
	}

	/**
	 * Reads a RETURNSTATUS value with readInt above TDS 5.0 and with readLegacyInt at 5.0 and
	 * below.
	 */
	public static ProtocolCode readProtocolCode(TdsInput buf, long tdsVer)
		throws CodecException
{
	try {
	int code;
	if (tdsVer > 5L)
		code = buf.readInt();
	else
		code = buf.readLegacyInt();
	return new ProtocolCode(code);
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Reads a RETURNVALUE token: ordinal, name with a one-byte length, status byte, user type (2 bytes
 * below TDS_VERSION_72, 4 from it), a two-byte flags value, type info, extra metadata only above
 * TDS_VERSION_74, and finally the value decoded by readValue from that type info.
 */
public static ByteTagBase readRpcParamValue(TdsInput buf, long tdsVer)
	throws CodecException
{
	try {
	int ordinal = TdsValueReader.readUShort(buf);
	String text = TdsValueReader.readUnicodeByteLenString(buf);
	byte flags = TdsValueReader.readByte(buf);
	long max = tdsVer < 33556850L ? (long)TdsValueReader.readUShort(buf) : TdsValueReader.readInt4Long(buf);
	int rowCount = TdsValueReader.readUShort(buf);
	ColumnValue2 type = readTypeInfo(buf, tdsVer);
	RpcMeta rs = null;
	if (tdsVer > 67108980L)
		rs = readRpcRecord(buf);
	Object value = readValue(buf, tdsVer, type);
	// The flags value is cast to short, so values above 32767 become negative.
	return new RpcParamValue(text, ordinal, flags, max, (short)rowCount, type, rs, value);
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Reads extra parameter metadata in this order: a four-byte value, type info parsed with
 * TDS_VERSION_74 rules whatever the caller's version, a byte, a name with a one-byte length, then
 * two more bytes.
 */
private static RpcMeta readRpcRecord(TdsInput buf)
	throws CodecException
{
	try {
	long rs = TdsValueReader.readInt4Long(buf);
	ColumnValue2 type = readTypeInfo(buf, 67108980L);
	byte rowCount1 = TdsValueReader.readByte(buf);
	String ordinal1 = TdsValueReader.readUnicodeByteLenString(buf);
	byte value1 = TdsValueReader.readByte(buf);
	byte value2 = TdsValueReader.readByte(buf);
	return new RpcMeta(rs, type, rowCount1, ordinal1, value1, value2);
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Above TDS 5.0 the first field is a byte length, halved to get the number of two-byte entries: 6
 * gives 3 entries, and an odd 7 also gives 3, leaving the last byte unread. At 5.0 and below it is
 * a direct count of one-byte entries; unlike most readers here, failures propagate unwrapped.
 */
public static ByteTagBase readIntArrayHolder(TdsInput buf, long tdsVer)
	throws Exception
{
	int apiName[];
	if (tdsVer > 5L)
	{
		int temp = TdsValueReader.readUShort(buf) / 2;
		apiName = new int[temp];
		for (int i1 = 0; i1 < temp; i1++)
			apiName[i1] = TdsValueReader.readUShort(buf);

	} else
	{
		int temp = buf.readUShort();
		apiName = new int[temp];
		for (int i = 0; i < temp; i++)
			apiName[i] = buf.readByte();

	}
	return new IntArrayHolder(apiName);
}


/**
 * Reads tokens until the input is exhausted, dispatching on each type byte to its reader and
 * appending the results to dataOut. An unhandled token type throws; that exception is caught by
 * the outer handler and replaced by a "Failed to parse token" error, and tokens parsed before the
 * failure stay in dataOut.
 */
public static void parseTokens(TdsInput inputStream, List<ByteTagBase> dataOut, long tdsVer)
	throws ApiException2
{
	try {
	while (inputStream.hasRemaining()) {
	byte b1 = (byte)inputStream.readByte();
	ByteTagBase stuff = null;
	switch (b1)
	{
	// readFlaggedRow and readRowWithErrors need a column list, which parseTokens has no parameter
	// for, so ROW (-47) is rejected along with COLMETADATA, ORDER and DONEPROC.
	case -127:
	case -87:
	case -47:
	case -2:
		throw TdsMessages.error("parseTokens", "The token type {0} is not supported.", new Object[] {
	Byte.valueOf(b1)
		});

	case -120:
	case -92:
	case -91:
	case -82:
	case -46:
	case -45:
	case -28:
	case -18:
	case 1:
		throw TdsMessages.error("parseTokens", "The token type {0} is not supported.", new Object[] {
	Byte.valueOf(b1)
		});

	case -86:
		stuff = readErrorToken(inputStream, tdsVer);
		break;

	case -85:
		stuff = readInfoToken(inputStream, tdsVer);
		break;

	case -84:
		stuff = readRpcParamValue(inputStream, tdsVer);
		break;

	case -83:
		stuff = readLoginAck(inputStream, tdsVer);
		break;

	case -30:
		stuff = readCapabilities2(inputStream);
		break;

	case -29:
		stuff = readEnvChange(inputStream, tdsVer);
		break;

	case -27:
		stuff = readColumnInfoToken(inputStream);
		break;

	case -20:
		stuff = readParamFormats(inputStream);
		break;

	case -19:
		stuff = readByteBlock(inputStream);
		break;

	// DONE (-3) is read by readFlagHeader and DONEINPROC (-1) by readKeyPositionToken; both read
	// the same three fields but produce different result types.
	case -3:
		stuff = readFlagHeader(inputStream, tdsVer);
		break;

	case -1:
		stuff = readKeyPositionToken(inputStream, tdsVer);
		break;

	case 101:
		stuff = readMessageToken(inputStream);
		break;

	// An OFFSET token (120) consumes only its type byte and adds nothing to dataOut.
	case 120:
		break;

	case 121:
		stuff = readProtocolCode(inputStream, tdsVer);
		break;

	default:
		throw TdsMessages.error("parseTokens", "The token type {0} is not supported.", new Object[] {
	Byte.valueOf(b1)
		});
	}
	// Only non-null results are added, which is what drops OFFSET tokens.
	if (stuff != null) dataOut.add(stuff);
}
	} catch (Exception e) {
		throw TdsMessages.error("parseTokens", "Failed to parse token {0}, {1}.", new Object[] {
	"Tokens", StringUtil.describe(e)
		});
	}
}

/**
 * Reads status, current command and row count. The count is 8 bytes from TDS_VERSION_72 on and 4
 * bytes above TDS 5.0, and at 5.0 and below all three fields come from the reader's own methods,
 * the count as a legacy int. Exceptions are not wrapped.
 */
public static ByteTagBase readKeyPositionToken(TdsInput inputStream, long tdsVer) throws Exception {
	int indexIDUp;
	int tokenNumUp;
	long rows;

	if (tdsVer > 5L) {
		indexIDUp = TdsValueReader.readUShort(inputStream);
		tokenNumUp = TdsValueReader.readUShort(inputStream);
		if (tdsVer >= 33556850L) rows = TdsValueReader.readInt8Alt(inputStream);
		else rows = TdsValueReader.readInt4Raw(inputStream);
	}
	else
	{
		indexIDUp = inputStream.readUShort();
		tokenNumUp = inputStream.readUShort();
		rows = inputStream.readLegacyInt();
	}
	return new KeyPosition(indexIDUp, tokenNumUp, rows);
}

/**
 * Reads the same layout as readKeyPositionToken and copies the row, column and columnOffset fields
 * of the result into a RangeKey.
 */
public static ByteTagBase readRangeKeyToken(TdsInput inputStream, long tdsVer)
		throws Exception {
	KeyPosition vtoken = (KeyPosition)readKeyPositionToken(inputStream, tdsVer);
	return new RangeKey(vtoken.row, vtoken.column, vtoken.columnOffset);
}

/**
 * Reads a row whose null columns are marked in a bitmap: a set bit makes the column null and reads
 * nothing for it, a clear bit reads a value with that column's type info. results must hold at
 * least collist.length entries; it is filled in place and also wrapped in the returned token.
 */
public static ByteTagBase readFlaggedRow(TdsInput inputStream, IndexDefinition collist[], Object results[], long tdsVer)
	throws Exception
{
	boolean flagArray[] = new boolean[collist.length];
	readBooleanBits(inputStream, flagArray);
	for (int i = 0; i < collist.length; i++)
		if (!flagArray[i])
			results[i] = readValue(inputStream, tdsVer, collist[i].typeInfo);
		else
			results[i] = null;

	return new FlagsAndValues(flagArray, results);
}

/**
 * Reads one value per column and stores any per-column exception object in values[i] instead of
 * throwing, so callers must check each entry with instanceof.
 */
public static ByteTagBase readRowWithErrors(TdsInput inputStream, IndexDefinition collist[], Object values[], long tdsVer)
	throws Exception
{
	for (int i = 0; i < collist.length; i++)
	{
		IndexDefinition spec = collist[i];
		switch (spec.typeInfo.typeCode) {
		case 34:
		case 35:
		case 99:
			{
				// A pointer length of 0 marks null, and the break leaves the switch without
				// reading a value; any other length falls through to default after the skips
				// below.
				int pointerLength = TdsValueReader.readUByte(inputStream);
				if (pointerLength == 0) {
					values[i] = null;
					break;
				}
				// skip the text pointer and the timestamp before the value
				inputStream.readBytes(pointerLength);
				inputStream.readBytes(8);
			}
		default:
			try {
				values[i] = readValue(inputStream, tdsVer, spec.typeInfo);
			} catch (Exception e) {
				values[i] = e;
			}
			break;
		}
	}
	return new RowToken(values);
}

/**
 * Reads a block of bytes prefixed by a two-byte length, the form parseTokens uses for the SSPI
 * token (-19).
 */
public static ByteTagBase readByteBlock(TdsInput inputStream) throws CodecException {
	try {
		byte bytes[] = TdsValueReader.readUShortLenBytes(inputStream);
		return new ByteBlock(bytes);
	} catch(Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] { "",
		ErrorUtil.describe(e) }));
	}
}

/**
 * Reads two bytes and a two-byte unsigned value, in that order, into a MessageToken.
 */
public static ByteTagBase readMessageToken(TdsInput inputStream) throws CodecException {
	try {
		byte a2 = TdsValueReader.readByte(inputStream);
		byte textLen = TdsValueReader.readByte(inputStream);
		int msglen = inputStream.readUShort();
		return new MessageToken(a2, textLen, msglen);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"Msg", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Reads a parameter format token followed, when present, by the parameter values. First come a
 * two-byte length and a count, then per parameter a name with a one-byte length, status byte, user
 * type, type byte, an optional maximum length, precision and scale for DECIMALN/NUMERICN, a locale
 * name and, for GUID (36), an extra string with a two-byte length.
 */
public static ByteTagBase readParamFormats(TdsInput inputStream) throws CodecException {
	try {
		int cmdLen = inputStream.readUShort();
		int numElements = inputStream.readUShort();

		ArrayList<ColumnDescriptor> fieldsList = new ArrayList<ColumnDescriptor>();
		for (int i = 0; i < numElements; i++)
		{
			String responseName = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			int flags = inputStream.readByte();
			long valLen = inputStream.readLegacyInt();
			byte xflags = (byte)inputStream.readByte();
			int maxlen = 0;
			// Types in isLengthPrefixedType's set carry no maximum length; TEXT, IMAGE, GUID, -31
			// and -81 have a four-byte one, and all others a single byte.
			if (!isLengthPrefixedType(xflags)) {
				if (xflags != 35 && xflags != 34 && xflags != 36 && xflags != -31 && xflags != -81)
					maxlen = inputStream.readByte();
				else
					maxlen = inputStream.readLegacyInt();
			}
			int numDigits = 0;
			int decPlc = 0;
			if (xflags == 106 || xflags == 108)
			{
				numDigits = inputStream.readByte();
				decPlc = inputStream.readByte();
			}
			String dvName = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			String tmpStr = null;
			if (xflags == 36)
			{
				tmpStr = inputStream.readString(inputStream.readUShort(), TdsCharsets.ASCII);
			}
			fieldsList.add(new ColumnDescriptor(responseName, flags, valLen,
					xflags, maxlen, numDigits, decPlc, dvName, tmpStr, null));
		}
		// A following TOKEN_PARAMS byte (-41) introduces one value per parameter, in the same
		// order as the formats.
		if (TdsValueReader.readByte(inputStream) == TOKEN_PARAMS)
		{
			for (ColumnDescriptor item : fieldsList)
			{
				int fixedLength = typeByteLength((int)item.flags);
				byte arr[];
				// Variable types read their own length prefix, of the same width as their maximum
				// length above; types in isLengthPrefixedType's set read typeByteLength bytes,
				// e.g. 4 for INT4 (56).
				if (!isLengthPrefixedType(item.flags))
				{
					int valueLength;
					if (item.flags != 35 && item.flags != 34 && item.flags != 36 && item.flags != -31 && item.flags != -81)
						valueLength = inputStream.readByte();
					else
						valueLength = inputStream.readLegacyInt();
					arr = inputStream.readBytes(valueLength);
				} else
				{
					arr = inputStream.readBytes(fixedLength);
				}
				// Each value is copied into a new array of its own length and stored as the
				// descriptor's defaultValue.
				item.defaultValue = new byte[arr.length];
				System.arraycopy(arr, 0, item.defaultValue, 0, arr.length);
			}
		}

		return new ItemGroup(cmdLen, numElements, fieldsList);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"Paramfmt", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Reads an extended error token into ExtendedErrorToken: a two-byte length, a legacy int, two
 * bytes, a string with a one-byte length, a byte, a two-byte value, a string with a two-byte
 * length, two strings with one-byte lengths and a final two-byte value. The length is not used to
 * bound the read.
 */
public static ByteTagBase readColumnInfoToken(TdsInput inputStream) throws CodecException {
	try {
		int cmdLen = inputStream.readUShort();
		long length = inputStream.readLegacyInt();
		int qf1B = inputStream.readByte();
		int columnType = inputStream.readByte();
		String tableName = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
		int identityFlag = inputStream.readByte();
		int columnOrdinal = inputStream.readUShort();
		String numTup = inputStream.readString(inputStream.readUShort(), TdsCharsets.ASCII);
		String numTup2 = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
		String colName = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
		int modeID = inputStream.readUShort();
		return new ExtendedErrorToken(cmdLen, length, qf1B, columnType, tableName, identityFlag,
				columnOrdinal, numTup, numTup2, colName, modeID);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Reads a two-byte length and then exactly two capability entries, each a type byte, a length byte
 * and that many bytes; the length field does not change the entry count.
 */
public static ByteTagBase readCapabilities2(TdsInput inputStream) throws CodecException {
	try {
		int cmdLen = inputStream.readUShort();
		ArrayList<KeyData> list = new ArrayList<KeyData>();
		for (int i = 0; i < 2; i++)
		{
			int capabilityType = inputStream.readByte();
			byte arr[] = inputStream.readBytes(inputStream.readByte());
			list.add(new KeyData(capabilityType, arr));
		}
		return new ListPacket(cmdLen, list);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"Capability", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Reads a legacy column format token into ColumnMetadataToken: a four-byte length, which is
 * discarded, a two-byte column count, then per column five ASCII names with one-byte lengths, two
 * legacy ints, the type byte and type-dependent extras.
 */
public static ByteTagBase readEnvChangeColumns(TdsInput inputStream, long tdsVer) throws CodecException {
	try {
		inputStream.readLegacyInt();
		int maxLen = inputStream.readUShort();
		IndexDefinition items[] = new IndexDefinition[maxLen];
		for (int i = 0; i < maxLen; i++)
		{
			String label = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			String catalog = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			String schema = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			String table = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			String colId = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			if (!StringUtil.hasText(label))
				colId = label;

			// The first int read lands in tmpLen and the second in soLen, and the constructors
			// below take soLen first.
			int tmpLen = inputStream.readLegacyInt();
			int soLen = inputStream.readLegacyInt();

			byte frB = (byte)inputStream.readByte();
			int arrLen = 0;
			// The width of the maximum length follows the same rule as readParamFormats: none for
			// types in isLengthPrefixedType's set, four bytes for TEXT, IMAGE, -31, -81 and GUID,
			// one byte otherwise.
			if (!isLengthPrefixedType(frB)) {
				if (frB != 35 && frB != 34 && frB != -31 && frB != -81 && frB != 36)
					arrLen = inputStream.readByte();
				else
					arrLen = inputStream.readLegacyInt();
			}
			// TEXT and IMAGE columns carry a table name with a two-byte length, which replaces the
			// table name read above.
			if (frB == 35 || frB == 34)
				table = inputStream.readString(inputStream.readUShort(), TdsCharsets.ASCII);

			int quick = 0;
			int sa = 0;
			if (frB == 108 || frB == 106)
			{
				quick = inputStream.readByte();
				sa = inputStream.readByte();
			}
			// The locale name, and for GUID one more string, are read only to advance past them.
			inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			if (frB == 36)
				inputStream.readString(inputStream.readUShort(), TdsCharsets.ASCII);

			ColumnValue2 typ = new ColumnValue2(frB, arrLen, (short)quick, (short)sa);
			// Above TDS 5.0 each column becomes a FlaggedItem, otherwise a ColumnFlags; the name
			// parts are catalog, schema and table in that order.
			if (tdsVer > 5L)
				items[i] = new FlaggedItem(soLen, tmpLen, typ, new String[] { catalog, schema, table }, colId);
			else
				items[i] = new ColumnFlags(soLen, tmpLen, typ, new String[] { catalog, schema, table }, colId);
		}

		return new ColumnMetadataToken(items);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Variant of readEnvChangeColumns. The token length is two bytes, each column has one name, a
 * status byte and a legacy user type, and the maximum length is four bytes for TEXT and IMAGE but
 * two bytes for every other variable type; catalog and schema are left empty.
 */
public static ByteTagBase readColumnSpecSetAlt(TdsInput inputStream, long tdsVer) throws CodecException {
	try {
		inputStream.readUShort();
		int maxLen = inputStream.readUShort();
		IndexDefinition items[] = new IndexDefinition[maxLen];
		for (int i = 0; i < maxLen; i++)
		{
			String a2 = "";
			String a1 = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			int tmpLen = inputStream.readByte();
			int soLen = inputStream.readLegacyInt();
			byte frB = (byte)inputStream.readByte();
			int arrLen = 0;
			if (!isLengthPrefixedType(frB))
			{
				if (frB != 35 && frB != 34)
					arrLen = inputStream.readUShort();
				else
					arrLen = inputStream.readLegacyInt();
			}
			if (frB == 35 || frB == 34)
				a2 = inputStream.readString(inputStream.readUShort(), TdsCharsets.ASCII);

			int quick = 0;
			int sa = 0;
			if (frB == 108 || frB == 106)
			{
				quick = inputStream.readByte();
				sa = inputStream.readByte();
			}
			inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			if (frB == 36)
				inputStream.readString(inputStream.readUShort(), TdsCharsets.ASCII);

			ColumnValue2 typ = new ColumnValue2(frB, arrLen, (short)quick, (short)sa);
			if (tdsVer > 5L)
				items[i] = new FlaggedItem(soLen, tmpLen, typ, new String[] { "", "", a2 }, a1);
			else
				items[i] = new ColumnFlags(soLen, tmpLen, typ, new String[] { "", "", a2 }, a1);
		}

		return new ColumnMetadataToken(items);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Reads a two-byte length, a two-byte count and that many ASCII strings, each with a one-byte
 * length.
 */
public static ByteTagBase readControlToken(TdsInput inputStream) throws CodecException {
	try
	{
		int cmdLen = inputStream.readUShort();
		int numElements = inputStream.readUShort();
		String templateName[] = new String[numElements];
		for (int i = 0; i < numElements; i++) {
			templateName[i] = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
		}
		return new ResultMessage(cmdLen, templateName);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"Control", ErrorUtil.describe(e)}));
	}
}

/**
 * Parses the whole token stream, then keeps every ErrorToken, the last PacketMessage (LOGINACK)
 * and every KeyValueEntry (ENVCHANGE); other tokens are dropped. With no LOGINACK the bundle's
 * message is null, and any failure, including from parseTokens, becomes ApiException2 with the
 * label "Protocol".
 */
public static ProviderBundle readProviderBundle(TdsInput inputStream, long tdsVer)
	throws ApiException2
{
	ArrayList<ByteTagBase> tokens = new ArrayList<ByteTagBase>();
	try {
	parseTokens(inputStream, tokens, tdsVer);
	ArrayList<ErrorToken> items2 = new ArrayList<ErrorToken>();
	ArrayList<KeyValueEntry> items3 = new ArrayList<KeyValueEntry>();
	PacketMessage message = null;
	for (ByteTagBase token : tokens) {
			if (token instanceof ErrorToken) {
				items2.add((ErrorToken) token);
				continue;
			} else if (token instanceof PacketMessage) {
				message = (PacketMessage) token;
				continue;
			} else if (token instanceof KeyValueEntry) {
				items3.add((KeyValueEntry) token);
			}
	}
	return new ProviderBundle(message, items2, items3);
	} catch (Exception e) {
		throw new ApiException2("Protocol", StringUtil.describe(e));
	}
}

/**
 * Like readProviderBundle, but keeps ExtendedErrorToken results instead of ErrorToken, plus the
 * last FlagHeader (DONE); ERROR tokens are dropped here.
 */
public static TokenBundle readTokenBundle(TdsInput inputStream, long tdsVer)
	throws ApiException2
{
	ArrayList<ByteTagBase> tokens = new ArrayList<ByteTagBase>();
	try {
	parseTokens(inputStream, tokens, tdsVer);
	ArrayList<ExtendedErrorToken> items2 = new ArrayList<ExtendedErrorToken>();
	ArrayList<KeyValueEntry> items3 = new ArrayList<KeyValueEntry>();
	PacketMessage message = null;
	FlagHeader data = null;
	for (ByteTagBase token : tokens) {
			if (token instanceof ExtendedErrorToken) {
				items2.add((ExtendedErrorToken) token);
				continue;
			} else if (token instanceof PacketMessage) {
				message = (PacketMessage) token;
				continue;
			} else if (token instanceof KeyValueEntry) {
				items3.add((KeyValueEntry) token);
				continue;
			} else if (token instanceof FlagHeader) {
				data = (FlagHeader) token;
			}
	}
	return new TokenBundle(data, message, items2, items3);
	} catch (Exception e) {
		throw new ApiException2("Protocol", StringUtil.describe(e));
	}
}

/**
 * Keeps only the last DONE header and every ExtendedErrorToken; either may be absent, leaving null
 * or an empty list. Failures are reported under the label "ChangeDatabase".
 */
public static TokenGroup readTokenGroup(TdsInput inputStream, long tdsVer) throws CodecException {
	try {
		List<ByteTagBase> tokens = new ArrayList<ByteTagBase>();
		parseTokens(inputStream, tokens, tdsVer);
		FlagHeader header = null;
		List<ByteTagBase> columnInfoTokens = new ArrayList<ByteTagBase>();
		for (ByteTagBase token : tokens) {
			if (token instanceof FlagHeader) {
				header = (FlagHeader) token;
			} else
				if (token instanceof ExtendedErrorToken) {
					columnInfoTokens.add(token);
				}
		}
		return new TokenGroup(header, columnInfoTokens);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"ChangeDatabase", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Reads a DONE token body: two two-byte fields and a row count whose width depends on the version
 * exactly as in readKeyPositionToken.
 */
public static FlagHeader readFlagHeader(TdsInput inputStream, long tdsVer) throws CodecException {
	try {
	int a;
	int b;
	long c;
	if (tdsVer > 5L) {
		a = TdsValueReader.readUShort(inputStream);
		b = TdsValueReader.readUShort(inputStream);
		if (tdsVer >= 33556850L) c = TdsValueReader.readInt8Alt(inputStream);
		else c = TdsValueReader.readInt4Raw(inputStream);
	} else {
		a = inputStream.readUShort();
		b = inputStream.readUShort();
		c = inputStream.readLegacyInt();
	}
	return new FlagHeader(a, b, c);
	} catch(Exception ex) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"DONE", ErrorUtil.describe(ex)}));
	}
}

/**
 * Reads an ERROR token body. The leading two-byte length is read and discarded, not used to bound
 * the read; then come number, state, class, the message with a two-byte length, server and
 * procedure names with one-byte lengths, and a line number of 2 bytes below TDS_VERSION_72 or 4
 * from it.
 */
public static ErrorToken readErrorToken(TdsInput inputStream, long tdsVer)
	 throws CodecException
{
	try {
	TdsValueReader.readUShort(inputStream);
	int num = TdsValueReader.readInt4Raw(inputStream);
	byte stat = TdsValueReader.readByte(inputStream);
	byte val = TdsValueReader.readByte(inputStream);
	String txt = TdsValueReader.readUnicodeUShortLenString(inputStream);
	String name = TdsValueReader.readUnicodeByteLenString(inputStream);
	String proc = TdsValueReader.readUnicodeByteLenString(inputStream);
	int lineNumber = tdsVer < 33556850L ? TdsValueReader.readUShort(inputStream) : TdsValueReader.readInt4Raw(inputStream);
	return new ErrorToken(num, stat, val, txt, name, proc, lineNumber);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"ERROR", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Same layout as readErrorToken; only the line number differs, widened to long.
 */
public static InfoToken readInfoToken(TdsInput inputStream, long tdsVer)
	 throws CodecException
{
	try
	{
		TdsValueReader.readUShort(inputStream);
		int msgNumber = TdsValueReader.readInt4Raw(inputStream);
		byte state = TdsValueReader.readByte(inputStream);
		byte severity = TdsValueReader.readByte(inputStream);
		String msgText = TdsValueReader.readUnicodeUShortLenString(inputStream);
		String serverName = TdsValueReader.readUnicodeByteLenString(inputStream);
		String procName = TdsValueReader.readUnicodeByteLenString(inputStream);
		long lineNumber = tdsVer < 33556850L ? (long)TdsValueReader.readUShort(inputStream) : TdsValueReader.readInt4Long(inputStream);
		return new InfoToken(msgNumber, state, severity, msgText, serverName, procName, lineNumber);
	}
	catch (Exception e)
	{
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"INFO", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Reads an ENVCHANGE token: a two-byte length, the change type, then new and old values whose
 * encoding depends on the type and version. Types not listed, and types 8 to 19 below
 * TDS_VERSION_72, consume only the length and type byte and leave both values null; the length is
 * returned in the entry but not used to skip.
 */
public static KeyValueEntry readEnvChange(TdsInput inputStream, long tdsVer)
	throws CodecException
{
	try {
	int n;
	if (tdsVer > 5L)
		n = TdsValueReader.readUShort(inputStream);
	else
		n = inputStream.readUShort();
	byte tag = TdsValueReader.readByte(inputStream);
	Object val = null;
	Object old = null;
	if (tag == 1)
	{
		if (tdsVer > 5L)
		{
			val = TdsValueReader.readUnicodeByteLenString(inputStream);
			old = TdsValueReader.readUnicodeByteLenString(inputStream);
		} else
		{
			val = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			old = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
		}
	} else if (tag == 2)
	{
		if (tdsVer > 5L)
		{
			val = TdsValueReader.readUnicodeByteLenString(inputStream);
			old = TdsValueReader.readUnicodeByteLenString(inputStream);
		}
	} else if (tag == 3)
	{
		// Above TDS 5.0, type 3 keeps the new value as a string but the old one as raw bytes.
		if (tdsVer > 5L)
		{
			val = TdsValueReader.readUnicodeByteLenString(inputStream);
			old = TdsValueReader.readByteLenBytes(inputStream);
		} else
		{
			val = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			old = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
		}
	} else if (tag == 4)
	{
		if (tdsVer > 5L)
		{
			val = TdsValueReader.readUnicodeByteLenString(inputStream);
			old = TdsValueReader.readUnicodeByteLenString(inputStream);
		} else
		{
			val = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
			old = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
		}
	} else if (tag == 5)
	{
		// Types 5 and 6 read the new value and then a single byte that is discarded.
		if (tdsVer > 5L)
		{
			val = TdsValueReader.readUnicodeByteLenString(inputStream);
			TdsValueReader.readByte(inputStream);
		}
	} else if (tag == 6)
	{
		if (tdsVer > 5L)
		{
			val = TdsValueReader.readUnicodeByteLenString(inputStream);
			TdsValueReader.readByte(inputStream);
		}
	} else if (tag == 7)
	{
		if (tdsVer > 5L)
		{
			val = TdsValueReader.readByteLenBytes(inputStream);
			old = TdsValueReader.readByteLenBytes(inputStream);
		}
	}
	if (tdsVer > 5L)
	{
		// From TDS_VERSION_72 on, types 8, 12, 15 and 16 read a byte-length value into val and
		// discard one byte; 9, 10, 11 and 17 discard one byte and read old; 18 discards two bytes;
		// 13 and 19 read a string into val.
		if (tdsVer >= 33556850L)
		{
			if (tag == 8) {
				val = TdsValueReader.readByteLenBytes(inputStream);
				TdsValueReader.readByte(inputStream);
			} else if (tag == 9) {
				TdsValueReader.readByte(inputStream);
				old = TdsValueReader.readByteLenBytes(inputStream);
			} else if (tag == 10) {
				TdsValueReader.readByte(inputStream);
				old = TdsValueReader.readByteLenBytes(inputStream);
			} else if (tag == 11) {
				TdsValueReader.readByte(inputStream);
				old = TdsValueReader.readByteLenBytes(inputStream);
			} else if (tag == 12) {
				val = TdsValueReader.readByteLenBytes(inputStream);
				TdsValueReader.readByte(inputStream);
			} else if (tag == 13) {
				val = TdsValueReader.readUnicodeByteLenString(inputStream);
				TdsValueReader.readByte(inputStream);
			} else if (tag == 15) {
				val = TdsValueReader.readByteLenBytes(inputStream);
				TdsValueReader.readByte(inputStream);
			} else if (tag == 16) {
				val = TdsValueReader.readByteLenBytes(inputStream);
				TdsValueReader.readByte(inputStream);
			} else if (tag == 17) {
				TdsValueReader.readByte(inputStream);
				old = TdsValueReader.readByteLenBytes(inputStream);
			} else if (tag == 18) {
				TdsValueReader.readByte(inputStream);
				TdsValueReader.readByte(inputStream);
			} else if (tag == 19) {
				val = TdsValueReader.readUnicodeByteLenString(inputStream);
				TdsValueReader.readByte(inputStream);
			}
		}
		// Type 20 from TDS_VERSION_74 on skips a two-byte length, reads a byte, a two-byte value
		// and a string with a two-byte length into a KeyData2 stored as val, then discards two
		// bytes.
		if (tdsVer >= 67108980L && tag == 20)
		{
			TdsValueReader.readUShort(inputStream);
			byte cmpLevel = TdsValueReader.readByte(inputStream);
			int errorLevel = TdsValueReader.readUShort(inputStream);
			String msg = TdsValueReader.readUnicodeUShortLenString(inputStream);
			val = new KeyData2(cmpLevel, errorLevel, msg);
			TdsValueReader.readByte(inputStream);
			TdsValueReader.readByte(inputStream);
		}
	}
	return new KeyValueEntry(n, tag, val, old);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"ENVCHANGE", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Reads a LOGINACK token into PacketMessage: interface byte, version, program name and four
 * version bytes. Above TDS 5.0 the version goes through readInt8Raw and the name is Unicode with a
 * one-byte length; at 5.0 and below four version bytes are read but only the first becomes vers,
 * and the name is ASCII.
 */
public static PacketMessage readLoginAck(TdsInput inputStream, long tdsVer)
	throws CodecException
{
	try
	{
	byte al[] = new byte[4];
	byte interfaceNum;
	long vers;
	String severTxt;
	if (tdsVer > 5L)
	{
		TdsValueReader.readUShort(inputStream);
		interfaceNum = TdsValueReader.readByte(inputStream);
		vers = TdsValueReader.readInt8Raw(inputStream);
		severTxt = TdsValueReader.readUnicodeByteLenString(inputStream);
		al[0] = TdsValueReader.readByte(inputStream);
		al[1] = TdsValueReader.readByte(inputStream);
		al[2] = TdsValueReader.readByte(inputStream);
		al[3] = TdsValueReader.readByte(inputStream);
	} else
	{
		inputStream.readUShort();
		interfaceNum = (byte)inputStream.readByte();
		byte versionBytes[] = new byte[4];
		versionBytes[0] = (byte)inputStream.readByte();
		versionBytes[1] = (byte)inputStream.readByte();
		versionBytes[2] = (byte)inputStream.readByte();
		versionBytes[3] = (byte)inputStream.readByte();
		vers = versionBytes[0];
		severTxt = inputStream.readString(inputStream.readByte(), TdsCharsets.ASCII);
		al[0] = (byte)inputStream.readByte();
		al[1] = (byte)inputStream.readByte();
		al[2] = (byte)inputStream.readByte();
		al[3] = (byte)inputStream.readByte();
	}
	return new PacketMessage(interfaceNum, vers, severTxt, al);
	} catch (Exception e) {
		throw new CodecException(1, TdsMessages.format("Failed to parse token {0}, {1}.", new Object[] {
		"LOGINACK", ErrorUtil.describe(e)
	}));
	}
}

/**
 * Reads column metadata: a two-byte count, then per column a user type (4 bytes from
 * TDS_VERSION_72 on, 2 before), two-byte flags, type info, table name parts for TEXT, NTEXT and
 * IMAGE, and the column name with a one-byte length. Failures are reported under COLMETADATA.
 */
public static ColumnMetadataToken readColumnMetadataToken(TdsInput inputStream, long tdsVer) throws ApiException2 {
	try {
        int l = TdsValueReader.readUShort(inputStream);
        IndexDefinition colSpecs[] = new IndexDefinition[l];
        boolean flag = tdsVer >= 33556850L;
        for (int i = 0; i < l; i++)
        {
            long userTypeID = flag ? TdsValueReader.readInt4Long(inputStream) : (long)TdsValueReader.readUShort(inputStream);
            int flags = TdsValueReader.readUShort(inputStream);
            ColumnValue2 typ = readTypeInfo(inputStream, tdsVer);
            byte typeCode = typ.typeCode;
            String paramatName[] = null;
            if (typeCode == 35 || typeCode == 99 || typeCode == 34)
            {
                // The part count is a signed byte, so a count above 127 makes the array size
                // negative and the read fails.
                byte partCount = TdsValueReader.readByte(inputStream);
                paramatName = new String[partCount];
                for (int pni = 0; pni < partCount; pni++)
                    paramatName[pni] = TdsValueReader.readUnicodeUShortLenString(inputStream);
            }
            String colName = TdsValueReader.readUnicodeByteLenString(inputStream);
            if (tdsVer > 5L)
                colSpecs[i] = new FlaggedItem(userTypeID, flags, typ, paramatName, colName);
            else
                colSpecs[i] = new ColumnFlags(userTypeID, flags, typ, paramatName, colName);
        }

        return new ColumnMetadataToken(colSpecs);
    } catch (Exception e)
    {
        throw TdsMessages.error("parse_COLMETADATA", "Failed to parse token {0}, {1}.", new Object[] {
            "COLMETADATA", StringUtil.describe(e)
        });
    }
}

/**
 * Same parsing as readColumnMetadataToken, but exceptions propagate unwrapped and the result is
 * typed as ByteTagBase.
 */
public static ByteTagBase readColumnSpecs(TdsInput inputStream, long tdsVer)
	 throws Exception
{
	int l = TdsValueReader.readUShort(inputStream);
	IndexDefinition colSpecs[] = new IndexDefinition[l];
	boolean flag = tdsVer >= 33556850L;
	for (int i = 0; i < l; i++)
	{
		long userTypeID = flag ? TdsValueReader.readInt4Long(inputStream) : (long)TdsValueReader.readUShort(inputStream);
		int flags = TdsValueReader.readUShort(inputStream);
		ColumnValue2 typ = readTypeInfo(inputStream, tdsVer);
		byte typeCode = typ.typeCode;
		String paramatName[] = null;
		if (typeCode == 35 || typeCode == 99 || typeCode == 34)
		{
			byte partCount = TdsValueReader.readByte(inputStream);
			paramatName = new String[partCount];
			for (int pni = 0; pni < partCount; pni++)
				paramatName[pni] = TdsValueReader.readUnicodeUShortLenString(inputStream);
		}
		String colName = TdsValueReader.readUnicodeByteLenString(inputStream);
		if (tdsVer > 5L)
			colSpecs[i] = new FlaggedItem(userTypeID, flags, typ, paramatName, colName);
		else
			colSpecs[i] = new ColumnFlags(userTypeID, flags, typ, paramatName, colName);
	}

	return new ColumnMetadataToken(colSpecs);
}

/**
 * Fills booleanBits from a bitmap of (n + 7) / 8 bytes, least significant bit first: 10 entries
 * read 2 bytes, all 8 bits of the first and bits 0 and 1 of the second. The final byte is handled
 * separately so its unused high bits are ignored; an empty array has no last byte and fails as
 * ApiException2.
 */
public static void readBooleanBits(TdsInput inputStream, boolean booleanBits[])
	throws ApiException2
{
	try {
		int booleanByteSize = (booleanBits.length + 7) / 8;
		byte boolBytes[] = inputStream.readBytes(booleanByteSize);
		int nBit = 0;
		for (int i = 0; i < booleanByteSize - 1; i++)
		{
		byte b = boolBytes[i];
		booleanBits[nBit++] = (b & 1) > 0;
		booleanBits[nBit++] = (b >>> 1 & 1) > 0;
		booleanBits[nBit++] = (b >>> 2 & 1) > 0;
		booleanBits[nBit++] = (b >>> 3 & 1) > 0;
		booleanBits[nBit++] = (b >>> 4 & 1) > 0;
		booleanBits[nBit++] = (b >>> 5 & 1) > 0;
		booleanBits[nBit++] = (b >>> 6 & 1) > 0;
		booleanBits[nBit++] = (b >>> 7 & 1) > 0;
		}

		byte subByte = boolBytes[booleanByteSize - 1];
		for (; nBit < booleanBits.length; nBit++)
		{
			booleanBits[nBit] = (subByte & 1) > 0;
			// The shift works on the sign-extended value, but only bit 0 is tested on each pass,
			// so the original bits still come out in order.
			subByte >>>= 1;
		}
	} catch (Exception e) {
		throw new ApiException2("Protocol", ErrorUtil.describe(e));
	}
}

/**
 * Reads one RPC parameter: a name with a one-byte length, the status byte, and then type info and
 * a value unless the no-value marker is present.
 */
public static FlaggedValue readRpcParam(TdsInput inputBuffer, long tdsVer)
	throws CodecException
{
	try {
		FlaggedValue ini = new FlaggedValue();
		ini.name = TdsValueReader.readUnicodeByteLenString(inputBuffer);
		ini.flags = (byte)inputBuffer.readByte();
		boolean isNULL = false;
		if (tdsVer >= 50334323L)
		{
			// From TDS_VERSION_73A on the next byte is peeked: PARAM_NO_VALUE_MARKER is consumed
			// and leaves valueType and value unset, and any other byte is pushed back by reset().
			inputBuffer.mark();
			isNULL = (byte)inputBuffer.readByte() == PARAM_NO_VALUE_MARKER;
			if (!isNULL)
				inputBuffer.reset();
		}
		if (!isNULL)
		{
			ini.valueType = readTypeInfo(inputBuffer, tdsVer);
			ini.value = readTypedValueFromWna(inputBuffer, tdsVer, ini.valueType.typeCode, ini.valueType.collation, (int)ini.valueType.length, ini.valueType.precision, ini.valueType.scale);
		}
		return ini;
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Reads a type code and its metadata, the counterpart of writeTypeDetails. Fixed-width codes carry
 * nothing, string and binary types a two-byte length plus a five-byte collation for the character
 * types, and N types a one-byte length. Unsupported and unknown codes throw and are rewrapped as
 * CodecException code 1.
 */
public static ColumnValue2 readTypeInfo(TdsInput inputStream, long tdsVer)
		throws CodecException
{
	try {
		ColumnValue2 typeSpec = new ColumnValue2();
		byte t = (byte)inputStream.readByte();
		typeSpec.typeCode = t;
		switch(t)
		{
		case -91:
			typeSpec.length = inputStream.readShort();
			break;
		case -89:
			typeSpec.length = inputStream.readShort();
			typeSpec.collation = readCollation(inputStream, tdsVer);
			break;
		case -83:
			typeSpec.length = inputStream.readShort();
			break;
		case -81:
			typeSpec.length = inputStream.readShort();
			typeSpec.collation = readCollation(inputStream, tdsVer);
			break;
		case -25:
			typeSpec.length = inputStream.readShort();
			typeSpec.collation = readCollation(inputStream, tdsVer);
			break;
		case -17:
			typeSpec.length = inputStream.readShort();
			typeSpec.collation = readCollation(inputStream, tdsVer);
			break;
		// Codes -16 and -15 read their extra descriptions only from TDS_VERSION_72 on; below that
		// no metadata follows the code.
		case -16:
			if (tdsVer >= 33556850L)
				typeSpec.schemaInfo = readXmlSchema(inputStream, tdsVer);
			break;
		case -15:
			if (tdsVer >= 33556850L)
				typeSpec.udtInfo = readUdtInfo(inputStream, tdsVer);
			break;
		case 31:
		case 48:
		case 50:
		case 52:
		case 56:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 122:
		case 127:
			break;
		case 34:
			typeSpec.length = inputStream.readInt();
			break;
		case 35:
			typeSpec.length = inputStream.readInt();
			typeSpec.collation = readCollation(inputStream, tdsVer);
			break;
		case 36:
			typeSpec.length = inputStream.readByte();
			break;
		case 37:
			throw new CodecException(0, MessageFormatter2.unsupportedType("VARBINARYTYPE"));
		case 38:
			typeSpec.length = inputStream.readByte();
			break;
		case 39:
			throw new CodecException(0, MessageFormatter2.unsupportedType("VARCHARTYPE"));
		// DATEN has no metadata and a fixed length of 3.
		case 40:
			typeSpec.length = 3L;
			break;
		case 41:
			// TIMEN and DATETIME2N derive their length from the scale, so DATETIME2N with scale 7
			// gets DATE_TIME2_SCALE_LENGTHS[7] = 8; DATETIMEOFFSETN below only records the scale.
			typeSpec.scale = (short)inputStream.readByte();
			typeSpec.length = lookupScaleLength(t, (byte)typeSpec.scale);
			break;
		case 42:
			typeSpec.scale = (short)inputStream.readByte();
			typeSpec.length = lookupScaleLength(t, (byte)typeSpec.scale);
			break;
		case 43:
			typeSpec.scale = (short)inputStream.readByte();
			break;
		case 45:
			throw new CodecException(0, MessageFormatter2.unsupportedType("BINARYTYPE"));
		case 47:
			throw new CodecException(0, MessageFormatter2.unsupportedType("CHARTYPE"));
		case 55:
			throw new CodecException(0, MessageFormatter2.unsupportedType("DECIMALTYPE"));
		case 63:
			throw new CodecException(0, MessageFormatter2.unsupportedType("NUMERICTYPE"));
		case 98:
			typeSpec.length = inputStream.readInt();
			break;
		case 99:
			typeSpec.length = inputStream.readInt();
			typeSpec.collation = readCollation(inputStream, tdsVer);
			break;
		case 104:
			typeSpec.length = inputStream.readByte();
			break;
		case 106:
			typeSpec.length = inputStream.readByte();
			typeSpec.precision = (short)inputStream.readByte();
			typeSpec.scale = (short)inputStream.readByte();
			break;
		case 108:
			typeSpec.length = inputStream.readByte();
			typeSpec.precision = (short)inputStream.readByte();
			typeSpec.scale = (short)inputStream.readByte();
			break;
		case 109:
			typeSpec.length = inputStream.readByte();
			break;
		case 110:
			typeSpec.length = inputStream.readByte();
			break;
		case 111:
			typeSpec.length = inputStream.readByte();
			break;
		default:
			throw new CodecException(0, MessageFormatter2.unknownType(t));
		}
		return typeSpec;
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

public static Object readValue(TdsInput inputStream, long tdsVer, ColumnValue2 typeSpec)
		 throws Exception {
	return readValue(inputStream, tdsVer, typeSpec.typeCode, typeSpec.collation, (int)typeSpec.length, typeSpec.precision, typeSpec.scale);
}

/**
 * Decodes one value of type t from the stream. length, precision, scale and collation come from
 * the type info read earlier and choose between encodings; a code without a case returns null
 * without reading.
 */
public static Object readValue(TdsInput inputStream, long tdsVer, byte t, Asn1Encodable collation, int length, short precision, short scale)
		 throws Exception {
	Object v = null;
	switch(t)
	{
	case -91:
		// A declared length of 65535 from TDS_VERSION_72 on marks a maximum-length value read by
		// readPlpBytes; the same rule applies to -89 and -25 below, whose bytes are then decoded
		// as text.
		if (length == 65535 && tdsVer >= 33556850L)
			return TdsValueReader.readPlpBytes(inputStream);
		return TdsValueReader.readBigVarBinary(inputStream, tdsVer, length);

	case -89:
		// Above TDS 5.0 character data is decoded through the collation object; at 5.0 and below
		// the value is a legacy-int length followed by ASCII.
		if (tdsVer > 5L) {
			if (length == 65535 && tdsVer >= 33556850L) {
				byte arr[] = TdsValueReader.readPlpBytes(inputStream);
				return collation.decodeValue(arr, 0, arr.length);
			}
			return TdsValueReader.readNVarCharWithCollation(inputStream, collation);
		}
		return inputStream.readString(inputStream.readLegacyInt(), TdsCharsets.ASCII);

	case -83:
	case -31:
		return TdsValueReader.readLegacyVarBinary(inputStream, tdsVer);

	case -81:
		return TdsValueReader.readLegacyVarCharWithCollation(inputStream, tdsVer, collation);

	case -65:
	case 127:
		return TdsValueReader.readInt8(inputStream, tdsVer);

	case -25:
		if (length == 65535 && tdsVer >= 33556850L) {
			byte arr[] = TdsValueReader.readPlpBytes(inputStream);
			return ByteReader.decodeString(arr, 0, arr.length, TdsCharsets.UTF16LE);
		}
		return TdsValueReader.readNVarChar(inputStream);

	case -17:
		return TdsValueReader.readNChar(inputStream);

	case -16:
		if (tdsVer >= 33556850L)
			return TdsValueReader.readPlpBytes(inputStream);
		return TdsValueReader.readUdt(inputStream);

	case -15:
		if (tdsVer >= 33556850L) {
			byte arr[] = TdsValueReader.readPlpBytes(inputStream);
			return ByteReader.decodeString(arr, 0, arr.length, TdsCharsets.UTF16LE);
		}
		return TdsValueReader.readXml(inputStream);

	case 31:
		return TdsValueReader.throwNullType(inputStream, tdsVer);

	case 34:
		return TdsValueReader.readImage(inputStream, tdsVer);

	case 35:
		return TdsValueReader.readTextWithCollation(inputStream, tdsVer, collation);

	// GUID values above TDS 5.0 go through readUniqueIdentifier; at 5.0 and below they are a
	// legacy-int length followed by raw bytes.
	case 36:
		if (tdsVer > 5L)
			return TdsValueReader.readUniqueIdentifier(inputStream);
		return inputStream.readBytes(inputStream.readLegacyInt());

	case 37:
		return TdsValueReader.readVarBinary(inputStream, tdsVer);

	case 38:
		return TdsValueReader.readIntN(inputStream, tdsVer);

	case 39:
		return TdsValueReader.readVarChar(inputStream, tdsVer);

	case 40:
		return TdsValueReader.readDateN(inputStream);

	case 41:
		return TdsValueReader.readTimeN(inputStream, scale);

	case 42:
		return TdsValueReader.readDatetime2N(inputStream, scale);

	case 43:
		return TdsValueReader.readDatetimeOffsetN(inputStream, scale);

	case 45:
		return TdsValueReader.readBinary(inputStream, tdsVer);

	case 47:
		return TdsValueReader.readChar(inputStream, tdsVer);

	case 48:
		return TdsValueReader.readInt1(inputStream, tdsVer);

	case 50:
		return TdsValueReader.readBit(inputStream, tdsVer);

	case 52:
		return TdsValueReader.readInt2(inputStream, tdsVer);

	case 55:
	case 63:
		return TdsValueReader.readDecimalUnsupported(inputStream);

	case 56:
		return TdsValueReader.readInt4(inputStream, tdsVer);

	case 58:
		return TdsValueReader.readDatetime4(inputStream, tdsVer);

	case 59:
		return TdsValueReader.readFloat4(inputStream, tdsVer);

	case 60:
		return TdsValueReader.readMoney8(inputStream, tdsVer);

	case 61:
		return TdsValueReader.readDatetime8(inputStream, tdsVer);

	case 62:
		return TdsValueReader.readFloat8(inputStream, tdsVer);

	// The unsigned legacy codes 64 to 68 reuse the signed readers of the same width.
	case 64:
		return TdsValueReader.readInt1(inputStream, tdsVer);

	case 65:
		return TdsValueReader.readInt2(inputStream, tdsVer);

	case 66:
		return TdsValueReader.readInt4(inputStream, tdsVer);

	case 67:
		return TdsValueReader.readInt8(inputStream, tdsVer);

	case 68:
		return TdsValueReader.readIntN(inputStream, tdsVer);

	case 98:
		return TdsValueReader.readSsVariant(inputStream);

	case 99:
		return TdsValueReader.readNVarCharLong(inputStream);

	case 103:
		throw new Exception(MessageFormatter2.unsupportedType("SENSITIVITY"));

	// Code 104 is BITN above TDS 5.0; at 5.0 and below the same code is SYB_BOUNDARY and is
	// rejected.
	case 104:
		if (tdsVer > 5L)
			return TdsValueReader.readBitN(inputStream);
		throw new Exception(MessageFormatter2.unsupportedType("BOUNDARY"));

	case 106:
	case 108:
		return TdsValueReader.readDecimalN(inputStream, tdsVer, precision, scale);

	case 109:
		return TdsValueReader.readFloatN(inputStream, tdsVer);

	case 110:
		return TdsValueReader.readMoneyN(inputStream, tdsVer);

	case 111:
		return TdsValueReader.readDatetimeN(inputStream, tdsVer);

	case 122:
		return TdsValueReader.readMoney4(inputStream, tdsVer);

	default:
		return v;
	}
}

/**
 * Reads the 5-byte collation written by writeCollation: the int is taken as unsigned, shifted left
 * 8 bits and combined with the next byte, so 0x12345678 and 0x10 give 0x1234567810. Unlike
 * writeCollation it reads the bytes whatever tdsVer is.
 */
public static Asn1Encodable readCollation(TdsInput inputStream, long tdsVer)
	throws CodecException
{
	try {
	return Collation.fromCode((inputStream.readInt() & 0xFFFFFFFFL) << 8 | inputStream.readByte() & ~0);
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Reads a two-byte value, three Unicode names with one-byte lengths and a Unicode string with a
 * two-byte length, in that order.
 */
public static XmlSchemaInfo readXmlSchema(TdsInput inputStream, long tdsVer)
	throws CodecException
{
	try {
	int id = TdsValueReader.readUShort(inputStream);
	String dbName = TdsValueReader.readUnicodeByteLenString(inputStream);
	String schema = TdsValueReader.readUnicodeByteLenString(inputStream);
	String collection = TdsValueReader.readUnicodeByteLenString(inputStream);
	String textValue = TdsValueReader.readUnicodeUShortLenString(inputStream);
	return new XmlSchemaInfo(id, dbName, schema, collection, textValue);
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Reads a class byte; only class 1 is followed by two names with one-byte lengths and one with a
 * two-byte length, and any other class returns nulls for them.
 */
public static UdtInfo readUdtInfo(TdsInput inputStream, long tdsVer)
	throws CodecException
{
	try {
	byte dataClass = TdsValueReader.readByte(inputStream);
	if (dataClass == 1)
	{
		String dbName = TdsValueReader.readUnicodeByteLenString(inputStream);
		String schema = TdsValueReader.readUnicodeByteLenString(inputStream);
		String typeName = TdsValueReader.readUnicodeUShortLenString(inputStream);
		return new UdtInfo(dataClass, dbName, schema, typeName);
	}
	return new UdtInfo(dataClass, null, null, null);
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Reads a header: total length, header length and header type. Type 2 then has an 8-byte value and
 * an int; any other type has headerLength - 6 raw bytes, headerLength counting its own 4-byte
 * field and the 2-byte type, so 26 gives 20 data bytes.
 */
public static VariantHeader readVariantHeader(ByteReader ins)
	throws CodecException
{
	try {
		VariantHeader hdr = new VariantHeader();
		hdr.totalLength = ins.readInt();
		hdr.headerLength = ins.readInt();
		hdr.headerType = ins.readShort();
		switch(hdr.headerType)
		{
		case 2:
			hdr.transactionDescriptor = ins.readInt64();
			hdr.requestCount = ins.readInt();
			break;

		default:
			hdr.data = ins.readBytes((int)hdr.headerLength - 4 - 2);
			break;
		}
		return hdr;
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Reads a value like readValue but first handles TEXT, IMAGE and NTEXT: a leading int of -1 means
 * null and is consumed. Otherwise the reader is rewound and, when the declared length is the
 * maximum writeTypeDetails writes (2147483646 for NTEXT, Integer.MAX_VALUE for TEXT), a
 * byte-length-prefixed pointer and 8 bytes are skipped before the value.
 */
public static Object readTypedValueFromWna(TdsInput ins, long tdsVer, byte t, Asn1Encodable collation, int length, short precision, short scale)
		throws CodecException {
	try {
	switch(t)
	{
	case 34:
	case 35:
	case 99:
		ins.mark();
		if (ins.readInt() == -1)
		{
			return null;
		}
		ins.reset();
		if (t == 99 && length == 2147483646 || t == 35 && length == Integer.MAX_VALUE) {
			skipByteLengthPrefixed(ins);
			skipEightBytes(ins);
		}
		break;
	default:
		break;
	}
	return readValue(ins, tdsVer, t, collation, length, precision, scale);
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Reads a transaction request: a header, a request type and its fields. The header is read outside
 * the try, so its CodecException reaches the caller directly; failures after it are rewrapped with
 * code 1.
 */
public static SessionState2 readSessionState(TdsInput rd, long tdsVer)
	throws CodecException
{
	SessionState2 inst = new SessionState2();
	inst.header = readVariantHeader(rd);
	try
	{
		inst.requestType = rd.readShort();
		switch(inst.requestType)
		{
		case 0:
		case 1:
			inst.data = TdsValueReader.readUShortLenBytes(rd);
			break;

		case 5:
			inst.isolationLevel = (byte)rd.readByte();
			inst.name = TdsValueReader.readByteLenBytes(rd);
			break;

		case 6:
			break;

		case 7:
		case 8:
			inst.name = TdsValueReader.readByteLenBytes(rd);
			inst.flags = (byte)rd.readByte();
			// When flag bit 1 is set, a new isolation level and a second name follow, and the
			// second name replaces the first in inst.name.
			if ((inst.flags & 1) == 1)
			{
				inst.isolationLevel = (byte)rd.readByte();
				inst.name = TdsValueReader.readByteLenBytes(rd);
			}
			break;

		case 9:
			inst.name = TdsValueReader.readByteLenBytes(rd);
			break;

		default:
			throw new CodecException(1, MessageFormatter2.unknownRequest(inst.requestType));
		}
		return inst;
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}


/**
 * Reverses transformText on password bytes in UTF-16LE: each byte is XORed with 0xA5 and then has
 * its nibbles swapped. Tracing 'A': transformText gives char 0xA5B1, stored as bytes B1 A5; B1 ^
 * A5 = 0x14 swaps to 0x41 and A5 ^ A5 = 0, which decodes to 'A'. Bytes are taken in pairs, so an
 * odd-length array throws ArrayIndexOutOfBoundsException.
 */
public static String decodeText(byte bytes[])
		throws IOException
{
	byte b[] = new byte[bytes.length];
	for (int i = 0; i < bytes.length; i += 2) {
		byte a1 = (byte) (bytes[i] ^ 0xA5);
		byte b1 = (byte) (bytes[i + 1] ^ 0xA5);
		b[i] = (byte) ((a1 & 15) << 4 | ((a1 & 0xff) >>> 4));
		b[i + 1] = (byte) ((b1 & 15) << 4 | ((b1 & 0xff) >>> 4));
	}
	return ByteReader.decodeString(b, 0, b.length, TdsCharsets.UTF16LE);
}

/**
 * Reads one length byte and skips that many bytes; readTypedValueFromWna uses it to pass over a
 * text pointer.
 */
public static void skipByteLengthPrefixed(ByteReader ins)
	throws CodecException
{
	try {
		ins.skip(ins.readByte());
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
}

public static void skipEightBytes(ByteReader ins)
	throws CodecException
{
	try {
		ins.skip(8);
	} catch (Exception e) {
		throw new CodecException(0, ErrorUtil.describe(e));
	}
}

/**
 * Builds a ColumnValue2 carrying only the type code; nothing is read from ins.
 */
private static ColumnValue2 createTypeInfo(ByteReader ins, byte typ, long tdsVer)
	throws CodecException
{
	try {
		ColumnValue2 typeSpec = new ColumnValue2();
		typeSpec.typeCode = typ;
		return typeSpec;
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Builds a ColumnValue2 with the type code and a length read with readByte; the two variants below
 * read the length as a short and as an int.
 */
private static ColumnValue2 createTypeInfoWithByte(ByteReader ins, byte typ, long tdsVer)
	throws CodecException
{
	try {
		ColumnValue2 typeSpec = new ColumnValue2();
		typeSpec.typeCode = typ;
		typeSpec.length = ins.readByte();
		return typeSpec;
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

private static ColumnValue2 createTypeInfoWithShort(ByteReader ins, byte typ, long tdsVer)
	throws CodecException
{
	try {
		ColumnValue2 typeSpec = new ColumnValue2();
		typeSpec.typeCode = typ;
		typeSpec.length = ins.readShort();
		return typeSpec;
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

private static ColumnValue2 createTypeInfoWithInt(ByteReader ins, byte typ, long tdsVer)
	throws CodecException
{
	try {
		ColumnValue2 typeSpec = new ColumnValue2();
		typeSpec.typeCode = typ;
		typeSpec.length = ins.readInt();
		return typeSpec;
	} catch (Exception e) {
		throw new CodecException(1, ErrorUtil.describe(e));
	}
}

/**
 * Maps a TIMEN (41), DATETIME2N (42) or DATETIMEOFFSETN (43) scale to the value's byte width from
 * the tables above, so TIMEN scale 3 gives 4. A scale outside 0 to 7 or any other type code ends
 * in the same invalidValue CodecException, because the catch replaces every exception.
 */
public static byte lookupScaleLength(byte dataType, byte scale)
	throws CodecException
{
	try {
		switch (dataType) {
		case 41:
			return TIME_SCALE_LENGTHS[scale];
		case 42:
			return DATE_TIME2_SCALE_LENGTHS[scale];
		case 43:
			return DATETIME_OFFSET_SCALE_LENGTHS[scale];
		default:
			throw new CodecException(1, MessageFormatter2.unknownType(dataType));
		}
	} catch (Exception e) {
		throw new CodecException(1, MessageFormatter2.invalidValue("TIMENTYPE/DATETIME2NTYPE/DATETIMEOFFSETNTYPE"));
	}
}

// password scrambling used by the login record
private static String transformText(String s)
{
	// Each char is XORed with 0x5A5A and then the two nibbles inside each of its bytes are
	// swapped: 'A' (0x0041) becomes 0x5A1B and then 0xA5B1. The mapping is char for char, so the
	// length never changes.
	char key = '\u5A5A';
	int length = s.length();
	char output[] = new char[length];
	for (int i = 0; i < length; i++)
	{
		char c = (char)(s.charAt(i) ^ key);
		// The masks keep each nibble move inside its byte: >>> 4 with 0x0F0F moves the high
		// nibbles down, and << 4 with 0xF0F0 moves the low nibbles up.
		output[i] = (char)((c >>> 4 & 0xf0f) | ((c << 4) & 0xf0f0));
	}

	return new String(output);
}

/**
 * Returns true for the fixed-width codes (the bit, integer, float, money and datetime types and
 * the legacy codes 64 to 67 and -65). Callers read no maximum length for these, and
 * readParamFormats takes their value width from typeByteLength instead.
 */
private static boolean isLengthPrefixedType(byte b)
{
	switch(b)
	{
	case 50:
	case 61:
	case 58:
	case 59:
	case 62:
	case 48:
	case 52:
	case 56:
	case 64:
	case 65:
	case 66:
	case 67:
	case 60:
	case 122:
	case -65:
		return true;
	}
	return false;
}

}
