package app.decoder;

import com.google.zxing.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a run of GS1 element strings into "(AI)data" fields, e.g. "0112345678901231" into
 * "(01)12345678901231".
 */
final class GeneralFieldParser {

    /**
     * Application identifiers and their data lengths after the GS1 General Specifications: an "n"
     * at the end of an identifier is its decimal-point digit (any digit), and ".." marks a variable
     * length of at most that many characters. The identifiers are prefix-free.
     */
    private static final String[] IDENTIFIERS = {
            "00 18", "01 14", "02 14", "10 ..20", "11 6", "12 6", "13 6", "15 6", "16 6", "17 6", "20 2",
            "21 ..20", "22 ..20", "30 ..8", "37 ..8", "90 ..30", "91 ..90", "92 ..90", "93 ..90", "94 ..90",
            "95 ..90", "96 ..90", "97 ..90", "98 ..90", "99 ..90",
            "235 ..28", "240 ..30", "241 ..30", "242 ..6", "243 ..20", "250 ..30", "251 ..30", "253 ..30",
            "254 ..20", "255 ..25", "400 ..30", "401 ..30", "402 17", "403 ..30", "410 13", "411 13", "412 13",
            "413 13", "414 13", "415 13", "416 13", "417 13", "420 ..20", "421 ..12", "422 3", "423 ..15",
            "424 3", "425 ..15", "426 3", "427 ..3", "710 ..20", "711 ..20", "712 ..20", "713 ..20",
            "714 ..20", "715 ..20", "716 ..20",
            "310n 6", "311n 6", "312n 6", "313n 6", "314n 6", "315n 6", "316n 6", "320n 6", "321n 6",
            "322n 6", "323n 6", "324n 6", "325n 6", "326n 6", "327n 6", "328n 6", "329n 6", "330n 6",
            "331n 6", "332n 6", "333n 6", "334n 6", "335n 6", "336n 6", "337n 6", "340n 6", "341n 6",
            "342n 6", "343n 6", "344n 6", "345n 6", "346n 6", "347n 6", "348n 6", "349n 6", "350n 6",
            "351n 6", "352n 6", "353n 6", "354n 6", "355n 6", "356n 6", "357n 6", "360n 6", "361n 6",
            "362n 6", "363n 6", "364n 6", "365n 6", "366n 6", "367n 6", "368n 6", "369n 6", "390n ..15",
            "391n ..18", "392n ..15", "393n ..18", "394n 4", "395n 6", "703n ..30", "723n ..30",
            "7001 13", "7002 ..30", "7003 10", "7004 ..4", "7005 ..12", "7006 6", "7007 ..12", "7008 ..3",
            "7009 ..10", "7010 ..2", "7011 ..10", "7020 ..20", "7021 ..20", "7022 ..20", "7023 ..30",
            "7040 4", "7240 ..20", "8001 14", "8002 ..20", "8003 ..30", "8004 ..30", "8005 6", "8006 18",
            "8007 ..34", "8008 ..12", "8009 ..50", "8010 ..30", "8011 ..12", "8012 ..20", "8013 ..25",
            "8017 18", "8018 18", "8019 ..10", "8020 ..25", "8026 18", "8110 ..70", "8111 4", "8112 ..70",
            "8200 ..70"
    };

    /** Data length by identifier; a negative length is the maximum of a variable-length field. */
    private static final Map<String, Integer> LENGTHS = new HashMap<>();

    static {
        // Each entry is "<identifier> <length>". E.g. "10 ..20" maps "10" to -20, and "01 14" maps
        // "01" to 14.
        for (String entry : IDENTIFIERS) {
            String identifier = entry.substring(0, entry.indexOf(' '));
            String length = entry.substring(identifier.length() + 1);
            int value = length.startsWith("..") ? -Integer.parseInt(length.substring(2)) : Integer.parseInt(length);
            // E.g. "310n 6" expands to 3100 through 3109, each with length 6.
            if (identifier.endsWith("n")) {
                for (char digit = '0'; digit <= '9'; digit++) {
                    LENGTHS.put(identifier.replace('n', digit), value);
                }
            } else {
                LENGTHS.put(identifier, value);
            }
        }
    }

    private GeneralFieldParser() {
    }

    /**
     * Returns null for empty text. A variable-length field takes the rest of the text up to its
     * maximum; an unknown identifier or a fixed field cut short throws NotFoundException.
     */
    static String parse(String raw) throws NotFoundException {
        if (raw.isEmpty()) {
            return null;
        }
        StringBuilder fields = new StringBuilder();
        int start = 0;
        while (start < raw.length()) {
            int dataStart = start + 1;
            Integer length = null;
            // Tries prefixes of 2, 3 and 4 characters, shortest first, never past the end of the
            // text. Because the identifiers are prefix-free, at most one matches.
            while (length == null && ++dataStart <= Math.min(start + 4, raw.length())) {
                length = LENGTHS.get(raw.substring(start, dataStart));
            }
            // E.g. "1012AB": "10" gives -20, so end = min(6, 2 + 20) = 6 and the field is
            // "(10)12AB". "0112": fixed 14 gives end 16 > 4, which throws.
            int end = length == null ? -1 : length < 0 ? Math.min(raw.length(), dataStart - length) : dataStart + length;
            // end < 0 means no identifier matched within the first 4 characters.
            if (end < 0 || end > raw.length()) {
                throw NotFoundException.getNotFoundInstance();
            }
            fields.append('(').append(raw, start, dataStart).append(')').append(raw, dataStart, end);
            // A variable field longer than its maximum leaves the rest to be read as the next
            // identifier.
            start = end;
        }
        return fields.toString();
    }
}
