/*
 * Self-checking tests for XmlPathReader, started from runAll, which builds a fresh instance per
 * test and prints ALL PASS when none throws. Each test loads XML_SAMPLE into a new reader and
 * notes getVisitCount. It then runs one path query and checks both the returned records or paths
 * and how far the visit count rose. A failed check throws an Exception carrying both values, which
 * stops runAll before the later tests.
 */
package LanneTro;

import java.util.Hashtable;
import java.util.Vector;

class XmlFeedTest
{
	private XmlPathReader parser = null;
	/**
	 * One entry whose content holds an m:properties block followed by two a:properties blocks,
	 * each with a distinct CreatedOn value. The expected counts, keys and order below depend on
	 * this layout.
	 */
	public static String XML_SAMPLE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n  <entry xml:base=\"https://crm.example/MSCRM2011/XRMServices/2011/OrganizationData.svc/\">\n    <content type=\"application/xml\">\n      <m:properties>\n        <d:CreatedOn m:type=\"Edm.DateTime\">2011-08-24T19:07:01Z</d:CreatedOn>\n        <d:new_FieldOne m:null=\"true\"/>\n        <d:OverriddenCreatedOn m:type=\"Edm.DateTime\" m:null=\"true\"/>\n        <d:statecode m:type=\"Microsoft.Crm.Sdk.Data.Services.OptionSetValue\">\n          <Value m:type=\"Edm.Int32\">0</Value>\n        </d:statecode>\n      </m:properties>\n      <a:properties>\n        <b:CreatedOn m:type=\"Edm.DateTime\">2011-08-24T19:07:02Z</b:CreatedOn>\n        <b:new_FieldOne m:null=\"true\"/>\n        <b:OverriddenCreatedOn m:type=\"Edm.DateTime\" m:null=\"true\"/>\n      </a:properties>\n      <a:properties>\n        <c:CreatedOn m:type=\"Edm.DateTime\">2011-08-24T19:07:03Z</c:CreatedOn>\n        <c:new_FieldOne m:null=\"true\"/>\n        <c:OverriddenCreatedOn m:type=\"Edm.DateTime\" m:null=\"true\"/>\n      </a:properties>\n    </content>\n  </entry>\n</feed>";

	public static void runAll(String[] args)
			throws Exception
	{
		new XmlFeedTest().testEmptyContent();
		new XmlFeedTest().testProperties();
		new XmlFeedTest().testAttributes();

		new XmlFeedTest().testNestedProperties();
		new XmlFeedTest().testPathSelection();

		System.out.println("ALL PASS");
	}

	public XmlFeedTest()
	{
	}

	private void loadXml(String xml)
			throws Exception
	{
		this.parser = new XmlPathReader(null, xml);
	}

	public void testEmptyContent()
			throws Exception
	{
		loadXml(XML_SAMPLE);
		int i = this.parser.getVisitCount();
		// A path that matches nothing still raises the visit count by 2. Across the selectRecords
		// tests the rise is 2 plus one per record returned: 0, 1, 2 and 3 records give 2, 3, 4 and
		// 5.
		assertIntEquals(this.parser.selectRecords("/feed/entry/content/nofound/").size(), 0);

		assertIntEquals(this.parser.getVisitCount(), i + 2);
	}

	public void testProperties()
			throws Exception
	{
		loadXml(XML_SAMPLE);
		int i = this.parser.getVisitCount();
		// Each record is a Hashtable from child element name, prefix included, to a Vector of that
		// element's text values.
		Vector records = this.parser.selectRecords("/feed/entry/content/m:properties/");
		assertIntEquals(records.size(), 1);

		Hashtable record = (Hashtable) records.get(0);
		Vector values = (Vector) record.get("d:CreatedOn");
		assertStringEquals((String) values.get(0), "2011-08-24T19:07:01Z");

		assertIntEquals(this.parser.getVisitCount(), i + 3);
	}

	public void testAttributes()
			throws Exception
	{
		loadXml(XML_SAMPLE);
		int i = this.parser.getVisitCount();
		// Only the two a:properties blocks match, in document order.
		Vector records = this.parser.selectRecords("/feed/entry/content/a:properties/");
		assertIntEquals(records.size(), 2);

		Hashtable record1 = (Hashtable) records.get(0);
		Vector values1 = (Vector) record1.get("b:CreatedOn");
		assertStringEquals((String) values1.get(0), "2011-08-24T19:07:02Z");

		Hashtable record2 = (Hashtable) records.get(1);
		Vector values2 = (Vector) record2.get("c:CreatedOn");
		assertStringEquals((String) values2.get(0), "2011-08-24T19:07:03Z");

		assertIntEquals(this.parser.getVisitCount(), i + 4);
	}

	public void testNestedProperties()
			throws Exception
	{
		loadXml(XML_SAMPLE);
		int i = this.parser.getVisitCount();
		// Without a prefix all three properties blocks match, with the m: block first as in the
		// document.
		Vector records = this.parser.selectRecords("/feed/entry/content/properties/");
		assertIntEquals(records.size(), 3);

		Hashtable record1 = (Hashtable) records.get(0);
		Vector values1 = (Vector) record1.get("d:CreatedOn");
		assertStringEquals((String) values1.get(0), "2011-08-24T19:07:01Z");

		Hashtable record2 = (Hashtable) records.get(1);
		Vector values2 = (Vector) record2.get("b:CreatedOn");
		assertStringEquals((String) values2.get(0), "2011-08-24T19:07:02Z");

		Hashtable record3 = (Hashtable) records.get(2);
		Vector values3 = (Vector) record3.get("c:CreatedOn");
		assertStringEquals((String) values3.get(0), "2011-08-24T19:07:03Z");

		assertIntEquals(this.parser.getVisitCount(), i + 5);
	}

	public void testPathSelection()
			throws Exception
	{
		loadXml(XML_SAMPLE);
		int i = this.parser.getVisitCount();
		// Every step of a returned path carries a 1-based index. This call raises the count by
		// only 2 even though three paths come back.
		Vector paths = this.parser.listChildPaths("/feed/entry/content/", "");

		assertStringEquals((String) paths.get(0), "/feed/entry[1]/content[1]/m:properties[1]");

		assertStringEquals((String) paths.get(1), "/feed/entry[1]/content[1]/a:properties[1]");

		assertStringEquals((String) paths.get(2), "/feed/entry[1]/content[1]/a:properties[2]");

		assertIntEquals(this.parser.getVisitCount(), i + 2);
	}

	/**
	 * Arguments are actual then expected, and the message reports both on separate CRLF-ended
	 * lines.
	 */
	private void assertIntEquals(int actual, int expected) throws Exception
	{
		if (actual != expected)
		{
			String str = "This input doesn't match the expected number." + "\r\n" + "This input is " + actual + "." + "\r\n" + "The expected number is " + expected + "." + "\r\n";

			throw new Exception(str);
		}
	}

	private void assertStringEquals(String actual, String expected)
			throws Exception
	{
		if (!actual.equals(expected))
		{
			String str = "This input doesn't match the expected string." + "\r\n" + "This input is " + actual + "." + "\r\n" + "The expected string is " + expected + "." + "\r\n";

			throw new Exception(str);
		}
	}
}
