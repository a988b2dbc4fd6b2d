package app.jsonreader;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import app.json.JsonArray;
import app.json.JsonDocument;
import app.json.JsonNumber;
import app.json.JsonObject;
import app.json.JsonString;

/**
 * Builds the tree of an XML property list: dict, array, key, string, real and integer elements.
 */
public class JsonTreeHandler extends DefaultHandler {
    private final JsonDocument document = new JsonDocument();
    private final Deque<Object> containers = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();
    private String key;

    public JsonDocument getDocument() {
        return document;
    }

    /**
     * The plist DTD is not fetched.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if (qName.equals("dict") || qName.equals("array")) {
            Object container = qName.equals("dict") ? new JsonObject() : new JsonArray();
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
                key = text.toString();
                break;
            case "string":
                add(new JsonString(text.toString()));
                break;
            case "real":
            case "integer":
                add(new JsonNumber(Double.parseDouble(text.toString().trim())));
                break;
        }
    }

    private void add(Object value) {
        Object parent = containers.peek();
        if (parent == null) {
            document.setRoot(value);
        } else if (parent instanceof JsonObject) {
            ((JsonObject) parent).put(key, value);
        } else {
            ((JsonArray) parent).add(value);
        }
    }
}
