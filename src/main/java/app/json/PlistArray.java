package app.json;

import java.util.ArrayList;

/**
 * A property list array.
 */
public class PlistArray extends ArrayList<Object> {
}
