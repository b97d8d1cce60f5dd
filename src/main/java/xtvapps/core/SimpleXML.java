/*
 * Thin DOM helpers: parse a stream or file into a Document, then read direct child elements,
 * attributes and text.
 */
package xtvapps.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class SimpleXML {
    private SimpleXML() {
    }

    public static Document parse(InputStream is) throws IOException, ParserException {
        // The stream is closed whether parsing succeeds or not; SAX and parser setup errors become
        // ParserException, while IOException passes through.
        try (InputStream in = is) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (SAXException | ParserConfigurationException e) {
            throw new ParserException(e);
        }
    }

    public static Document parse(File file) throws IOException, ParserException {
        return parse(new FileInputStream(file));
    }

    public static List<Element> getElements(Element element, String name) {
        List<Element> elements = new ArrayList<Element>();
        // Only direct children are scanned, matched by exact node name, so nested elements of the
        // same name are not returned.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName()))
                elements.add((Element) node);
        }
        return elements;
    }

    public static String getAttribute(Element element, String name) {
        // Returns null for a missing attribute, where DOM getAttribute would give an empty string.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public static boolean getBoolAttribute(Element element, String name, boolean defaultValue) {
        String value = getAttribute(element, name);
        // The value is trimmed and read by Boolean.parseBoolean: " TRUE " gives true, "yes" gives
        // false, and only a missing attribute gives the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static String getText(Element element) {
        return element.getTextContent();
    }
}
