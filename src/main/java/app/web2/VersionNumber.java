/*
 * Dotted numeric version such as 1.10.2, checked by regex on construction and ordered part by part
 * as integers.
 */
package app.web2;

public class VersionNumber implements Comparable<VersionNumber> {

    private String version;

    public VersionNumber(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format");
        }
        this.version = version;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Equality follows compareTo, so 1.0 equals 1.
        if (compareTo((VersionNumber) obj) != 0) return false;
        return true;
    }

    /**
     * Compares two version strings.
     *
     * Use this instead of String.compareTo() for a non-lexicographical
     * comparison that works for version strings. e.g. "1.10".compareTo("1.6").
     *
     * @param other version to compare.
     */
    @Override
    public int compareTo(VersionNumber other) {
        if (other == null) return 1;
        // Parts compare as numbers, so 1.10 is greater than 1.6 because 10 > 6, and 1 compares
        // equal to 1.0.0. A part beyond int range makes parseInt throw NumberFormatException. A
        // null other always sorts below this one.
        String[] vals1 = this.getVersion().split("\\.");
        String[] vals2 = other.getVersion().split("\\.");
        int length = Math.max(vals1.length, vals2.length);
        for (int i = 0; i < length; i++) {
            // missing parts count as 0
            int part1 = i < vals1.length ? Integer.parseInt(vals1[i]) : 0;
            int part2 = i < vals2.length ? Integer.parseInt(vals2[i]) : 0;
            if (part1 < part2) return -1;
            if (part1 > part2) return 1;
        }
        return 0;
    }

    public final String getVersion() {
        return version;
    }
}
