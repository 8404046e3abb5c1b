/*
 * Collects the attributes of each project or asdv_project element into a map keyed by attribute
 * local name, and appends each non-empty map to a list read through getCollection. Other elements
 * and all text are ignored.
 */
package parsers;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectParamParser extends DefaultHandler {

    private final ArrayList<HashMap<String, Object>> mResult = new ArrayList<>();

    public ArrayList<HashMap<String, Object>> getCollection() {
        return mResult;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (localName.equals("project") || (localName.equals("asdv_project"))) {
            HashMap<String, Object> hm = new HashMap<>();

            int length = attributes.getLength();
            for (int i = 0; i < length; i++) {
                // A repeated local name keeps the last value.
                hm.put(attributes.getLocalName(i), attributes.getValue(i));
            }
            // An element with no attributes adds nothing.
            if (!hm.isEmpty()) {
                mResult.add(hm);
            }
        }
    }

    @Override
    public void startDocument() throws SAXException {
    }
}
