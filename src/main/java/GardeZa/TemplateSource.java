package GardeZa;

import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The loader of a script template held in a workbook (.xlsx): the workbook is a zip whose first
 * worksheet holds the script text in its cells. The text of the cells, row by row, makes the
 * script, which is then read as the script-file loader reads script text.
 */
public class TemplateSource extends ExecCall
{
    private static final String SHEET_ENTRY = "xl/worksheets/sheet1.xml";
    private static final String STRINGS_ENTRY = "xl/sharedStrings.xml";

    public TemplateSource(String file, String workingDirectory)
    {
        super(file, workingDirectory);
    }

    /**
     * Reads the script text from the workbook's first worksheet; the workbook's folder is the
     * working directory unless one was given.
     */
    public void open() throws ApiException2
    {
        String dir = workingDirectory != null ? workingDirectory : StringUtil3.getDirectoryName(file);
        load(dir, file, readScriptText(file));
    }

    /**
     * The text of the worksheet's cells, one cell a line. A cell of type "s" holds the index of a
     * shared string, one of type "inlineStr" holds its text in is/t; any other cell its value.
     */
    static String readScriptText(String path) throws ApiException2
    {
        try (ZipFile zip = new ZipFile(path))
        {
            Vector strings = new Vector();
            org.w3c.dom.Document shared = readXml(zip, STRINGS_ENTRY, false);
            if (shared != null)
            {
                org.w3c.dom.NodeList items = shared.getElementsByTagNameNS("*", "si");
                for (int i = 0; i < items.getLength(); i++)
                    strings.addElement(textOf((org.w3c.dom.Element) items.item(i), "t"));
            }

            org.w3c.dom.Document sheet = readXml(zip, SHEET_ENTRY, true);
            StringBuilder text = new StringBuilder();
            org.w3c.dom.NodeList cells = sheet.getElementsByTagNameNS("*", "c");
            for (int i = 0; i < cells.getLength(); i++)
            {
                org.w3c.dom.Element cell = (org.w3c.dom.Element) cells.item(i);
                String type = cell.getAttribute("t");
                String value;
                if ("inlineStr".equals(type))
                    value = textOf(cell, "t");
                else
                {
                    value = textOf(cell, "v");
                    if ("s".equals(type) && value.length() > 0)
                        value = (String) strings.elementAt(Integer.parseInt(value.trim()));
                }
                if (value.length() == 0)
                    continue;
                if (text.length() > 0)
                    text.append('\n');
                text.append(value);
            }
            return text.toString();
        }
        catch (ApiException2 e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ApiException2("rsb:template", "The template " + path + " could not be read: " + e.getMessage(), e);
        }
    }

    private static org.w3c.dom.Document readXml(ZipFile zip, String name, boolean required) throws Exception
    {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null)
        {
            if (required)
                throw new ApiException2("rsb:template", "The template " + zip.getName() + " holds no " + name + ".");
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream in = zip.getInputStream(entry))
        {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    /** The text of the element's descendants of the given local name, joined. */
    private static String textOf(org.w3c.dom.Element element, String localName)
    {
        StringBuilder text = new StringBuilder();
        org.w3c.dom.NodeList parts = element.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < parts.getLength(); i++)
            text.append(parts.item(i).getTextContent());
        return text.toString();
    }
}
