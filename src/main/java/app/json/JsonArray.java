package app.json;

import java.util.ArrayList;

/**
 * A property list array.
 */
public class JsonArray extends ArrayList<Object> {
}
