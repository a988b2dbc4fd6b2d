/*
 * Builds a tree from the events of an XML property list. Open dicts and arrays sit on a stack, and
 * each finished value goes into the container on top. Inside a dict, that container uses the most
 * recent key. A value that has no open container around it becomes the document root.
 */
package app.jsonreader;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import app.json.PlistArray;
import app.json.PlistDocument;
import app.json.PlistNumber;
import app.json.PlistDict;
import app.json.PlistString;

/**
 * Builds the tree of an XML property list: dict, array, key, string, real and integer elements.
 */
public class PlistTreeHandler extends DefaultHandler {
    private final PlistDocument document = new PlistDocument();
    private final Deque<Object> containers = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();
    private String key;

    public PlistDocument getDocument() {
        return document;
    }

    /**
     * The plist DTD is not fetched.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Returns an empty source, so the DOCTYPE's external DTD resolves to nothing and nothing
        // is fetched.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clears the text at every element start, so text collected before this element does not
        // leak into its value.
        text.setLength(0);
        if (qName.equals("dict") || qName.equals("array")) {
            // A new container is first added to its parent and then pushed. The values nested
            // inside it go into it until its end tag pops it.
            Object container = qName.equals("dict") ? new PlistDict() : new PlistArray();
            add(container);
            containers.push(container);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        switch (qName) {
            case "dict":
            case "array":
                containers.pop();
                break;
            case "key":
                // Remembers the key until the next value is added to the current dict.
                key = text.toString();
                break;
            case "string":
                add(new PlistString(text.toString()));
                break;
            case "real":
            case "integer":
                // Integers are also stored as doubles. Text that is not a number throws
                // NumberFormatException. Other elements, such as true, false, date or data, add
                // nothing.
                add(new PlistNumber(Double.parseDouble(text.toString().trim())));
                break;
        }
    }

    private void add(Object value) {
        Object parent = containers.peek();
        // There is no open container, so this value is the top-level one.
        if (parent == null) {
            document.setRoot(value);
        } else if (parent instanceof PlistDict) {
            ((PlistDict) parent).put(key, value);
        } else {
            ((PlistArray) parent).add(value);
        }
    }
}
