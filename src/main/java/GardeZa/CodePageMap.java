package GardeZa;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps Windows code page numbers to Java charset names.
 */
public class CodePageMap
{

  /**
   * Public and mutable; code that changes it should hold lock.
   */
  public static final Hashtable<Integer, String> codePageCharsets    = new Hashtable<Integer, String>();
  /** Lock object for codePageCharsets table */
  public final  static Object lock  = new Object();

  static
  {
    // Fills the table only if it is empty, so entries are not added twice.
    synchronized (CodePageMap.lock)
    {
      if (codePageCharsets.size() == 0)
      {
        codePageCharsets.put(37,    "IBM037");     /* IBM EBCDIC US-Canada */
        codePageCharsets.put(437,   "IBM437");     /* OEM United States */
        codePageCharsets.put(500,   "IBM500");     /* IBM EBCDIC International */
        codePageCharsets.put(708,   "ASMO-708");   /* Arabic (ASMO 708) */
        codePageCharsets.put(720,   "IBM420");     /* Arabic (Transparent ASMO); Arabic (DOS) */
        codePageCharsets.put(737,   "ibm737");     /* OEM Greek (formerly 437G); Greek (DOS) */
        codePageCharsets.put(775,   "ibm775");     /* OEM Baltic; Baltic (DOS) */
        codePageCharsets.put(850,   "ibm850");     /* OEM Multilingual Latin 1; Western European (DOS) */
        codePageCharsets.put(852,   "ibm852");     /* OEM Latin 2; Central European (DOS) */
        codePageCharsets.put(855,   "IBM855");     /* OEM Cyrillic (primarily Russian) */
        codePageCharsets.put(857,   "ibm857");     /* OEM Turkish; Turkish (DOS) */
        codePageCharsets.put(858,   "IBM00858");   /* OEM Multilingual Latin 1 + Euro symbol */
        codePageCharsets.put(860,   "IBM860");     /* OEM Portuguese; Portuguese (DOS) */
        codePageCharsets.put(861,   "ibm861");     /* OEM Icelandic; Icelandic (DOS) */
        codePageCharsets.put(862,   "IBM862");     /* OEM Hebrew; Hebrew (DOS) */
        codePageCharsets.put(863,   "IBM863");     /* OEM French Canadian; French Canadian (DOS) */
        codePageCharsets.put(864,   "IBM864");     /* OEM Arabic; Arabic (864) */
        codePageCharsets.put(865,   "IBM865");     /* OEM Nordic; Nordic (DOS) */
        codePageCharsets.put(866,   "cp866");      /* OEM Russian; Cyrillic (DOS) */
        codePageCharsets.put(869,   "ibm869");     /* OEM Modern Greek; Greek, Modern (DOS) */
        codePageCharsets.put(870,   "IBM870");     /* IBM EBCDIC Multilingual/ROECE (Latin 2); IBM EBCDIC Multilingual Latin 2 */
        codePageCharsets.put(874,   "windows-874");/* ANSI/OEM Thai; Thai (Windows) */
        codePageCharsets.put(875,   "cp875");      /* IBM EBCDIC Greek Modern */
        codePageCharsets.put(932,   "shift_jis");  /* ANSI/OEM Japanese; Japanese (Shift-JIS) */
        codePageCharsets.put(936,   "gb2312");     /* ANSI/OEM Simplified Chinese (PRC, Singapore); Chinese Simplified (GB2312) */
        codePageCharsets.put(949,   "ks_c_5601-1987"); /* ANSI/OEM Korean (Unified Hangul Code) */
        codePageCharsets.put(950,   "big5");       /* ANSI/OEM Traditional Chinese (Taiwan; Hong Kong SAR, PRC); Chinese Traditional (Big5) */
        codePageCharsets.put(1026,  "IBM1026");    /* IBM EBCDIC Turkish (Latin 5) */
        // Several code pages map to an approximate or shared charset, for example 1047 here and
        // 10000 to utf-8, so a round trip by charset name does not give back the code page.
        codePageCharsets.put(1047,  "ISO-8859-1"); /* IBM EBCDIC Latin 1/Open System */
        codePageCharsets.put(1140,  "IBM01140");   /* IBM EBCDIC US-Canada (037 + Euro symbol); IBM EBCDIC US-Canada (037 + Euro) */
        codePageCharsets.put(1141,  "IBM01141");   /* IBM EBCDIC Germany (20273 + Euro symbol); IBM EBCDIC Germany (20273 + Euro) */
        codePageCharsets.put(1142,  "IBM01142");   /* IBM EBCDIC Denmark-Norway (20277 + Euro symbol); IBM EBCDIC Denmark-Norway (20277 + Euro) */
        codePageCharsets.put(1143,  "IBM01143");   /* IBM EBCDIC Finland-Sweden (20278 + Euro symbol); IBM EBCDIC Finland-Sweden (20278 + Euro) */
        codePageCharsets.put(1144,  "IBM01144");   /* IBM EBCDIC Italy (20280 + Euro symbol); IBM EBCDIC Italy (20280 + Euro) */
        codePageCharsets.put(1145,  "IBM01145");   /* IBM EBCDIC Latin America-Spain (20284 + Euro symbol); IBM EBCDIC Latin America-Spain (20284 + Euro) */
        codePageCharsets.put(1146,  "IBM01146");   /* IBM EBCDIC United Kingdom (20285 + Euro symbol); IBM EBCDIC United Kingdom (20285 + Euro) */
        codePageCharsets.put(1147,  "IBM01147");   /* IBM EBCDIC France (20297 + Euro symbol); IBM EBCDIC France (20297 + Euro) */
        codePageCharsets.put(1148,  "IBM01148");   /* IBM EBCDIC International (500 + Euro symbol); IBM EBCDIC International (500 + Euro) */
        codePageCharsets.put(1149,  "IBM01149");   /* IBM EBCDIC Icelandic (20871 + Euro symbol); IBM EBCDIC Icelandic (20871 + Euro) */
        // 1200 maps to UTF-16LE; 1201 maps to utf-16, which reads a byte order mark and defaults
        // to big endian.
        codePageCharsets.put(1200,  "UTF-16LE");   /* Unicode UTF-16, little endian byte order (BMP of ISO 10646); available only to managed applications */
        codePageCharsets.put(1201,  "utf-16");     /* Unicode UTF-16, big endian byte order; available only to managed applications */
        codePageCharsets.put(1250,  "windows-1250"); /* ANSI Central European; Central European (Windows) */
        codePageCharsets.put(1251,  "windows-1251"); /* ANSI Cyrillic; Cyrillic (Windows) */
        codePageCharsets.put(1252,  "windows-1252"); /* ANSI Latin 1; Western European (Windows) */
        codePageCharsets.put(1253,  "windows-1253"); /* ANSI Greek; Greek (Windows) */
        codePageCharsets.put(1254,  "windows-1254"); /* ANSI Turkish; Turkish (Windows) */
        codePageCharsets.put(1255,  "windows-1255"); /* ANSI Hebrew; Hebrew (Windows) */
        codePageCharsets.put(1256,  "windows-1256"); /* ANSI Arabic; Arabic (Windows) */
        codePageCharsets.put(1257,  "windows-1257"); /* ANSI Baltic; Baltic (Windows) */
        codePageCharsets.put(1258,  "windows-1258"); /* ANSI/OEM Vietnamese; Vietnamese (Windows) */
        codePageCharsets.put(1361,  "Johab");      /* Korean (Johab) */
        codePageCharsets.put(10000, "utf-8");      /* MAC Roman; Western European (Mac) */
        codePageCharsets.put(10001, "Shift_JIS");  /* Japanese (Mac) */
        codePageCharsets.put(10002, "ISO-2022-CN");/* MAC Traditional Chinese (Big5); Chinese Traditional (Mac) */
        codePageCharsets.put(10003, "ISO-2022-KR");/* Korean (Mac) */
        codePageCharsets.put(10004, "x-MacArabic");/* Arabic (Mac) */
        codePageCharsets.put(10005, "x-MacHebrew");/* Hebrew (Mac) */
        codePageCharsets.put(10006, "x-MacGreek"); /* Greek (Mac) */
        codePageCharsets.put(10007, "x-MacCyrillic");/* Cyrillic (Mac) */
        codePageCharsets.put(10008, "ISO-2022-CN");/* MAC Simplified Chinese (GB 2312); Chinese Simplified (Mac) */
        codePageCharsets.put(10010, "x-MacRoman"); /* Romanian (Mac) */
        codePageCharsets.put(10017, "x-MacUkraine");/* Ukrainian (Mac) */
        codePageCharsets.put(10021, "x-MacThai");  /* Thai (Mac) */
        codePageCharsets.put(10029, "x-MacCentralEurope"); /* MAC Latin 2; Central European (Mac) */
        codePageCharsets.put(10079, "x-MacIceland");       /* Icelandic (Mac) */
        codePageCharsets.put(10081, "x-MacTurkish"); /* Turkish (Mac) */
        codePageCharsets.put(10082, "x-MacCroatian");/* Croatian (Mac) */
        codePageCharsets.put(12000, "UTF-32LE");   /* Unicode UTF-32, little endian byte order; available only to managed applications */
        codePageCharsets.put(12001, "utf-32BE");   /* Unicode UTF-32, big endian byte order; available only to managed applications */
        codePageCharsets.put(20000, "x-IBM948");   /* CNS Taiwan; Chinese Traditional (CNS) */
        codePageCharsets.put(20001, "x-IBM948");   /* TCA Taiwan */
        codePageCharsets.put(20002, "x-IBM948");   /* Eten Taiwan; Chinese Traditional (Eten) */
        codePageCharsets.put(20003, "x-IBM948");   /* IBM5550 Taiwan */
        codePageCharsets.put(20004, "x-IBM948");   /* TeleText Taiwan */
        codePageCharsets.put(20005, "x-IBM948");   /* Wang Taiwan */
        codePageCharsets.put(20105, "utf-8");      /* IA5 (IRV International Alphabet No. 5, 7-bit); Western European (IA5) */
        codePageCharsets.put(20106, "utf-8");      /* IA5 German (7-bit) */
        codePageCharsets.put(20107, "utf-8");      /* IA5 Swedish (7-bit) */
        codePageCharsets.put(20108, "utf-8");      /* IA5 Norwegian (7-bit) */
        codePageCharsets.put(20261, "utf-8");      /* T.61 */
        codePageCharsets.put(20269, "utf-8");      /* ISO 6937 Non-Spacing Accent */
        codePageCharsets.put(20127, "us-ascii");   /* US-ASCII (7-bit); Western European (US-ASCII) */
        codePageCharsets.put(20273, "IBM273");     /* IBM EBCDIC Germany */
        codePageCharsets.put(20277, "IBM277");     /* IBM EBCDIC Denmark-Norway */
        codePageCharsets.put(20278, "IBM278");     /* IBM EBCDIC Finland-Sweden */
        codePageCharsets.put(20280, "IBM280");     /* IBM EBCDIC Italy */
        codePageCharsets.put(20284, "IBM284");     /* IBM EBCDIC Latin America-Spain */
        codePageCharsets.put(20285, "IBM285");     /* IBM EBCDIC United Kingdom */
        codePageCharsets.put(20290, "Shift_JIS");  /* IBM EBCDIC Japanese Katakana Extended */
        codePageCharsets.put(20297, "IBM297");     /* IBM EBCDIC France */
        codePageCharsets.put(20420, "IBM420");     /* IBM EBCDIC Arabic */
        codePageCharsets.put(20423, "iso-8859-7"); /* IBM EBCDIC Greek */
        codePageCharsets.put(20424, "IBM424");     /* IBM EBCDIC Hebrew */
        codePageCharsets.put(20833, "ISO-2022-KR");/* IBM EBCDIC Korean Extended */
        codePageCharsets.put(20838, "IBM-Thai");   /* IBM EBCDIC Thai */
        codePageCharsets.put(20866, "koi8-r");     /* Russian (KOI8-R); Cyrillic (KOI8-R) */
        codePageCharsets.put(20871, "IBM871");     /* IBM EBCDIC Icelandic */
        codePageCharsets.put(20880, "IBM855");     /* IBM EBCDIC Cyrillic Russian */
        codePageCharsets.put(20905, "IBM857");     /* IBM EBCDIC Turkish */
        codePageCharsets.put(20924, "IBM1047");    /* IBM EBCDIC Latin 1/Open System (1047 + Euro symbol) */
        codePageCharsets.put(20932, "EUC-JP");     /* Japanese (JIS 0208-1990 and 0121-1990) */
        codePageCharsets.put(20936, "GB18030");    /* Simplified Chinese (GB2312); Chinese Simplified (GB2312-80) */
        codePageCharsets.put(20949, "ISO-2022-KR");/* Korean Wansung */
        codePageCharsets.put(21025, "cp1025");     /* IBM EBCDIC Cyrillic Serbian-Bulgarian */
        codePageCharsets.put(21866, "koi8-u");     /* Ukrainian (KOI8-U); Cyrillic (KOI8-U) */
        codePageCharsets.put(28591, "iso-8859-1"); /* ISO 8859-1 Latin 1; Western European (ISO) */
        codePageCharsets.put(28592, "iso-8859-2"); /* ISO 8859-2 Central European; Central European (ISO) */
        codePageCharsets.put(28593, "iso-8859-3"); /* ISO 8859-3 Latin 3 */
        codePageCharsets.put(28594, "iso-8859-4"); /* ISO 8859-4 Baltic */
        codePageCharsets.put(28595, "iso-8859-5"); /* ISO 8859-5 Cyrillic */
        codePageCharsets.put(28596, "iso-8859-6"); /* ISO 8859-6 Arabic */
        codePageCharsets.put(28597, "iso-8859-7"); /* ISO 8859-7 Greek */
        codePageCharsets.put(28598, "iso-8859-8"); /* ISO 8859-8 Hebrew; Hebrew (ISO-Visual) */
        codePageCharsets.put(28599, "iso-8859-9"); /* ISO 8859-9 Turkish */
        codePageCharsets.put(28603, "iso-8859-13");/* ISO 8859-13 Estonian */
        codePageCharsets.put(28605, "iso-8859-15");/* ISO 8859-15 Latin 9 */
        codePageCharsets.put(29001, "windows-1250"); /* Europa 3 */
        codePageCharsets.put(38598, "ISO-8859-8"); /* ISO 8859-8 Hebrew; Hebrew (ISO-Logical) */
        codePageCharsets.put(50220, "iso-2022-jp"); /* ISO 2022 Japanese with no halfwidth Katakana; Japanese (JIS) */
        codePageCharsets.put(50221, "csISO2022JP"); /* ISO 2022 Japanese with halfwidth Katakana; Japanese (JIS-Allow 1 byte Kana) */
        codePageCharsets.put(50222, "iso-2022-jp"); /* ISO 2022 Japanese JIS X 0201-1989; Japanese (JIS-Allow 1 byte Kana - SO/SI) */
        codePageCharsets.put(50225, "iso-2022-kr"); /* ISO 2022 Korean */
        codePageCharsets.put(50227, "ISO2022CN");  /* ISO 2022 Simplified Chinese; Chinese Simplified (ISO 2022) */
        codePageCharsets.put(51932, "euc-jp");     /* EUC Japanese */
        codePageCharsets.put(51936, "EUC-CN");     /* EUC Simplified Chinese; Chinese Simplified (EUC) */
        codePageCharsets.put(51949, "euc-kr");     /* EUC Korean */
        codePageCharsets.put(54936, "GB18030");    /* GB18030 Simplified Chinese (4 byte); Chinese Simplified (GB18030) */
        codePageCharsets.put(52936, "GB18030");    /* HZ-GB2312 Simplified Chinese; Chinese Simplified (HZ) */
        codePageCharsets.put(57002, "x-ISCII91");  /*Devanagari (ISCII) */
        codePageCharsets.put(57003, "x-ISCII91");  /*Bengali (ISCII) */
        codePageCharsets.put(57004, "x-ISCII91");  /*Tamil (ISCII) */
        codePageCharsets.put(57005, "x-ISCII91");  /*Telugu (ISCII) */
        codePageCharsets.put(57006, "x-ISCII91");  /*Assamese (ISCII) */
        codePageCharsets.put(57007, "x-ISCII91");  /*Oriya (ISCII) */
        codePageCharsets.put(57008, "x-ISCII91");  /*Kannada (ISCII) */
        codePageCharsets.put(57009, "x-ISCII91");  /*Malayalam (ISCII) */
        codePageCharsets.put(57010, "x-ISCII91");  /*Gujarati (ISCII) */
        codePageCharsets.put(57011, "x-ISCII91");  /*Punjabi (ISCII) */
        // UTF-7 maps to utf-8.
        codePageCharsets.put(65000, "utf-8");      /* Unicode (UTF-7) */
        codePageCharsets.put(65001, "utf-8");      /* Unicode (UTF-8) */
      }
    }
  }

  /**
   * Decodes a test string with every mapped charset, so that an unsupported
   * charset throws.
   * @throws DateValueException
   * @throws UnsupportedEncodingException
   */
  public static void verifyAllCharsets() throws DateValueException, UnsupportedEncodingException
  {
    // Throws UnsupportedEncodingException on the first mapped name the JVM does not support.
    String test = "test";
    // iterate over all charsets and see if they're available for this build
    for ( Enumeration e = codePageCharsets.keys(); e.hasMoreElements(); )
    {
      int codePage = ((Integer)e.nextElement()).intValue();
      byte[] bytes = StringUtil.toBytes(test);
      new String(bytes, 0, bytes.length, codePageCharsets.get(codePage));
    }
  }


  /**
   * Returns the charset name for a code page number, or the passed-in value
   * if it is not a known code page.
   * @param charset
   *            The code page number or charset name.
   */
  public static String resolveCharset(String charset)
  {
    int codePage = -1;
    try
    {
      // A string that is not a number keeps codePage at -1 and is returned unchanged. "-1" is
      // treated the same way.
      codePage = Integer.parseInt(charset);
    }
    catch(Exception ignored) {}

    if ( codePage != -1 && getCharsetName(codePage) != null)
    {
      return getCharsetName(codePage);
    }

    return charset;
  }


  /**
   * Return the charset name for a code page.
   *
   * @return The charset name, or null if the code page is not mapped.
   */
  public static String getCharsetName(int codePage)
  {
    // Returns null for unknown code pages, which resolveCharset relies on.
    if ( codePageCharsets.containsKey(codePage) )
    {
        return codePageCharsets.get(codePage);
    }
    else
    {
      return null;
    }
  }
}
