/*
 * Runs a new SAX parser over the stream and sends its events to the handler set beforehand. After
 * parse returns, the caller reads the result from that handler, for example PlistTreeHandler's
 * document.
 */
package app.jsonreader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML property list into its handler; malformed input throws IllegalStateException.
 */
public class PlistStreamParser {
    private DefaultHandler handler;

    public void setHandler(DefaultHandler handler) {
        this.handler = handler;
    }

    public DefaultHandler getHandler() {
        return handler;
    }

    public void parse(InputStream inputStream) throws IllegalStateException, IOException {
        try {
            // Each call builds a new factory and a new parser, so no parser state carries over
            // from one call to the next.
            SAXParserFactory.newInstance().newSAXParser().parse(inputStream, handler);
        } catch (ParserConfigurationException | SAXException e) {
            // Configuration and SAX errors are turned into an unchecked exception. An IOException
            // from the stream passes through unchanged.
            throw new IllegalStateException(e);
        }
    }
}
