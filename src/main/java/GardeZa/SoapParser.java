/*
 * Reads a request body as XML into the _input item. resolve marks the item with @soap and hands
 * the body to parseInto, which drives an XmlParser with a SoapContentHandler. The handler gathers
 * text from handleText. handleElement clears that text, and handleDeclaration stores it under
 * "name#n", a second time under the unprefixed name when there is one. Read failures become
 * rsb:soap_input_check and parse failures become rsb:parse_soap_packet, each with the message and
 * stack trace.
 */
package GardeZa;

import java.io.IOException;

class SoapParser extends GenericParser {
    private class SoapContentHandler implements DocumentCallback {
        private RsbItem target = null;
        /**
         * Collects text from handleText between a handleElement call and the next
         * handleDeclaration call.
         */
        private StringBuffer buffer = new StringBuffer(16);


        public SoapContentHandler(RsbItem output) {
            this.target = output;
        }

        @Override
        public void handleElement(String elementName, String localName, String qualifiedName, boolean value) {
            this.buffer.setLength(0);
        }

        @Override
        public void handleProperty(String elementName, String valueText) {}

        @Override
        public void handleStart(String valuText) {}

        @Override
        public void handleEnd(String message) {}

        @Override
        public void handleText(String infoText) {
            this.buffer.append(infoText);
        }

        @Override
        public void handleWarning(String warning) {}

        @Override
        public void handleComment(String error) {}

        @Override
        public void handleCdata(String fatal) {}

        @Override
        public void onMessage(int errorCode, String text) {}

        @Override
        public void handleEntity(String noticeText, String details) {}

        @Override
        public void handleDeclaration(String elementName, String localName, String qualifiedName, boolean value) {
            if (StringUtil3.isEmpty(localName)) return;
            try {
                // The suffix is one more than the count getAttributeCount reports for the name.
                // For example, a count of 2 for soap:Body stores the text as soap:Body#3.
                int sNo = this.target.getAttributeCount(localName);

                sNo += 1;
                String name = localName + '#' + sNo;
                this.target.setValue(name, this.buffer.toString());

                // A prefixed name is stored again under its local part with its own count, so
                // soap:Body also yields Body#n with the same text.
                int pos = localName.indexOf(":");
                if (pos != -1) {
                    localName = localName.substring(pos + 1);

                    sNo = this.target.getAttributeCount(localName);

                    sNo += 1;
                    name = localName + '#' + sNo;
                    this.target.setValue(name, this.buffer.toString());
                }

                // Clears the buffer so the next value does not include this text.
                this.buffer.setLength(0);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void handleAttributes(String type, String[] list) {}
    }

    /**
     * Builds the message, a CRLF and the stack trace, prefixed with "Failure parsing SOAP: ".
     */
    private String formatError(Throwable th) {
        StringBuffer sBuffer = new StringBuffer(16);

        sBuffer.append(th.getMessage());
        sBuffer.append("\r\n");
        sBuffer.append(StringUtil3.stackTraceOf(th));

        return "Failure parsing SOAP: " + sBuffer.toString();
    }

    private void parseInto(String xml, RsbItem out) throws ApiException2 {
        try {
            SoapContentHandler bih = new SoapContentHandler(out);
            XmlParser parser = new XmlParser(bih, new Object());

            // Only the events are used, so no tree is kept; the parser does not validate.
            parser.setBuildDom(false);
            parser.parse(xml);
        } catch (Throwable e) {
            throw new ApiException2("rsb:parse_soap_packet", formatError(e));
        }
    }

    @Override
    public RsbItem resolve(RequestContext context, RequestInfo source) throws ApiException2 {
        RsbItem bnd = context.getItem("_input");

        bnd.setFilter("*");
        // The item is marked with @soap before any parsed values are added to it.
        bnd.setValue("@soap", "@soap");

        try {
            parseInto(source.readBody(), bnd);
        } catch (IOException ioe) {
            throw new ApiException2("rsb:soap_input_check", formatError(ioe));
        }

        return bnd;
    }
}
