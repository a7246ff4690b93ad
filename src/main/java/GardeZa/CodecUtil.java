/*
 * Static helpers around two engines that are created fresh on each call and given
 * GUIAvailable=false first, so calls share no state. EncoderWrapper encodes and decodes byte
 * arrays by the TYPE_ codes. CsvProcessor writes ConnectionConfig rows into a NamedData, and it
 * also reads bytes or a file back into a ColumnSetDef of ConnectionConfig columns. The shorter
 * overloads fill the remaining options with null or false and delegate step by step to the
 * ...WithOptions methods. Both byte and file reading end in parseCsvStream.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class CodecUtil {
	/**
	 * These codes are passed to EncoderWrapper.setEncodingType. For TYPE_UUENCODE, encode and
	 * decode run the wrapper and then throw.
	 */
	public static final int TYPE_UUENCODE=0;
	
	public static final int TYPE_BASE64=1;
	
	public static final int TYPE_HEX=2;
	
	public static final int TYPE_BINHEX=3;
	
	public static final int TYPE_MIME=4;
	
	public static final int TYPE_QP=5;
	
	public static final int TYPE_RAW=6;
	
	public static final int TYPE_ASCII=7;
	
	public static final int TYPE_UTF8=8;
	
	public static final int TYPE_UTF16=9;
	
	public static final int TYPE_LATIN1=10;
	
	public static final int TYPE_CUSTOM=11;
	
	/** The length in bytes of the file at path; 0 when there is no such file. */
	public static long fileSize(String path) {
		return new File(path).length();
	}
	
	public static byte[] encode(byte[] data, int type) throws ApiException2 {
		return encodeWithOptions(data, type, null, null, null, null);
	}
	
	/**
	 * Returns null for null data. The HMAC options apply only to TYPE_LATIN1, and a second
	 * algorithm part is appended with a hyphen, so SHA and 256 give HMACAlgorithm=SHA-256. A
	 * non-empty lineWidth sets the line break and turns streaming on.
	 */
	public static byte[] encodeWithOptions(byte[] data, int type, String hmac, String algorithm, String algorithm2, String lineWidth) throws ApiException2 {
		if (data==null) return data;
		EncoderWrapper e=new EncoderWrapper();
		e.encodeText("GUIAvailable=false");
		if (type==TYPE_LATIN1) {
			if (!StringUtil.isNullOrEmpty(hmac)) e.encodeText("HMACKey="+hmac);
			if (!StringUtil.isNullOrEmpty(algorithm)) if (StringUtil.isNullOrEmpty(algorithm2)) e.encodeText("HMACAlgorithm="+algorithm); else e.encodeText("HMACAlgorithm="+algorithm+"-"+algorithm2);
		}
		if (!StringUtil.isNullOrEmpty(lineWidth)) {
			e.setLineBreak(lineWidth);
			e.setStreaming(true);
		}
		e.setData(data);
		e.setEncodingType(type);
		// The wrapper is flushed before the type check, so TYPE_UUENCODE still runs the encoder
		// and only then throws.
		e.flush();
		if (type==TYPE_UUENCODE) throw new ApiException2("UUdecode", "The UUencoding is not supported.");
		return e.getRawData();
	}
	
	/**
	 * Returns null for null input. Decoding always streams and is completed with finish, not
	 * flush.
	 */
	public static byte[] decode(byte[] rawData, int type) throws ApiException2 {
		if (rawData==null) return rawData;
		EncoderWrapper e=new EncoderWrapper();
		e.encodeText("GUIAvailable=false");
		e.setStreaming(true);
		e.setRawData(rawData);
		e.setEncodingType(type);
		e.finish();
		if (type==TYPE_UUENCODE) throw new ApiException2("UUdecode", "The UUencoding is not supported.");
		return e.getData();
	}
	
	public static NamedData toCsvRows(ConnectionConfig[] rowData) {
		return toCsvRowsWithOptions(rowData, false, null, null);
	}
	
	public static NamedData toCsvRowsWithCharset(ConnectionConfig[] rowData, String charset) {
		return toCsvRowsWithOptions(rowData, false, charset, null);
	}
	
	/**
	 * disableGui adds IncludeHeaders=true, customFields sets the processor charset and opt sets an
	 * extra option. Every row gets a port. Content is set when non-null, and the string fields
	 * only when non-empty, so empty strings leave them unset.
	 */
	public static NamedData toCsvRowsWithOptions(ConnectionConfig[] rowData, boolean disableGui, String customFields, String opt) {
		NamedData namedData=new NamedData();
		CsvProcessor processor=new CsvProcessor();
		processor.addOption("GUIAvailable=false");
		if (disableGui) processor.addOption("IncludeHeaders=true");
		if (!StringUtil.isNullOrEmpty(opt)) processor.setExtraOption(opt);
		if (!StringUtil.isNullOrEmpty(customFields)) processor.setCharset(customFields);
		for (int i=0; i<rowData.length; i++) {
			processor.nextRow();
			ConnectionConfig item=rowData[i];
			processor.setPort(i, item.getPort());
			if (item.getContent()!=null) processor.setContent(i, item.getContent());
			if (!StringUtil.isNullOrEmpty(item.getFilePath())) processor.setFilePath(i, item.getFilePath());
			if (!StringUtil.isNullOrEmpty(item.getSharedKey())) processor.setSharedKey(i, item.getSharedKey());
			if (!StringUtil.isNullOrEmpty(item.getFileName())) processor.setFileName(i, item.getFileName());
			if (!StringUtil.isNullOrEmpty(item.getMimeType())) processor.setMimeType(i, item.getMimeType());
			if (!StringUtil.isNullOrEmpty(item.getUrl())) processor.setUrl(i, item.getUrl());
			if (!StringUtil.isNullOrEmpty(item.getDescription())) processor.setDescription(i, item.getDescription());
			if (!StringUtil.isNullOrEmpty(item.getName())) processor.setName(i, item.getName());
			if (!StringUtil.isNullOrEmpty(item.getLabel())) processor.setLabel(i, item.getLabel());
		}
		// finish has to run before getData and getOutputName, which supply the returned NamedData.
		processor.finish();
		namedData.setData(processor.getData());
		namedData.setName(processor.getOutputName());
		return namedData;
	}
	
	public static ColumnSetDef parseCsv(byte[] data) {
		return parseCsvWithCharset(data, null);
	}
	
	public static ColumnSetDef parseCsvWithCharset(byte[] rawData, String charset) {
		return parseCsvWithSeparator(rawData, charset, null);
	}
	
	public static ColumnSetDef parseCsvWithSeparator(byte[] rawData, String charset, String separator) {
		return parseCsvWithOptions(rawData, charset, separator, null);
	}
	
	/**
	 * A null rawData makes the ByteArrayInputStream constructor throw NullPointerException.
	 */
	public static ColumnSetDef parseCsvWithOptions(byte[] rawData, String charset, String separator, String comparisonOperator) {
		InputStream in=new ByteArrayInputStream(rawData);
		return parseCsvStream(in, charset, separator, comparisonOperator);
	}
	
	public static ColumnSetDef parseCsvFile(String filePath, String charset, String separator) throws FileNotFoundException {
		return parseCsvFileWithOptions(filePath, charset, separator, null);
	}
	
	/**
	 * A missing file throws FileNotFoundException before any parsing. Otherwise the stream is
	 * closed on both the normal and the exception path, and close errors are ignored.
	 */
	public static ColumnSetDef parseCsvFileWithOptions(String filePath, String charset, String separator, String comparisonOperator) throws FileNotFoundException {
		InputStream in=new FileInputStream(filePath);
		try {
			return parseCsvStream(in, charset, separator, comparisonOperator);
		} finally {
			try {
				in.close();
			} catch (Throwable th) {
			}
		}
	}
	
	/**
	 * Reads the whole stream with one processor and copies each of its size() entries into a new
	 * ConnectionConfig. separator is passed as the CharSet option and comparisonOperator as the
	 * TempFilePath option.
	 */
	private static ColumnSetDef parseCsvStream(InputStream in, String charset, String separator, String comparisonOperator) {
		ColumnSetDef ti=new ColumnSetDef();
		CsvProcessor processor=new CsvProcessor();
		processor.addOption("GUIAvailable=false");
		if (!StringUtil.isNullOrEmpty(charset)) processor.setInputCharset(charset);
		if (!StringUtil.isNullOrEmpty(separator)) processor.addOption("CharSet="+separator);
		if (!StringUtil.isNullOrEmpty(comparisonOperator)) processor.addOption("TempFilePath="+comparisonOperator);
		processor.read(in);
		ConnectionConfig[] items=new ConnectionConfig[processor.size()];
		for (int i=0; i<processor.size(); i++) {
			items[i]=new ConnectionConfig();
			items[i].setName(processor.getName(i));
			items[i].setMimeType(processor.getMimeType(i));
			items[i].setSharedKey(processor.getSharedKey(i));
			items[i].setFileName(processor.getFileName(i));
			items[i].setPort(processor.getPort(i));
			items[i].setLength(processor.getLength(i));
			items[i].setUrl(processor.getUrl(i));
			items[i].setDescription(processor.getDescription(i));
			items[i].setLabel(processor.getLabel(i));
			// with a temp file path the parts are kept on disk, otherwise in memory
			if (!StringUtil.isNullOrEmpty(comparisonOperator)) items[i].setFilePath(processor.getFilePath(i)); else items[i].setContent(processor.getContent(i));
		}
		ti.setColumns(items);
		// The processor's column name becomes the name of the returned set.
		ti.setName(processor.getColumnName());
		return ti;
	}
}
