/*
 * Parses, compares and prints three-part versions, and reads one from the first non-blank line of
 * a text body.
 */
package jp.fenrarix.jptiertag.update;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A major.minor.patch version such as 1.7.8.
 */
public record ModVersion(int major, int minor, int patch) {
    /**
     * At most nine digits per part keeps Integer.parseInt within int range; the anchors reject
     * two-part text such as 1.8.
     */
    private static final Pattern VERSION = Pattern.compile("^(\\d{1,9})\\.(\\d{1,9})\\.(\\d{1,9})$");

    public static Optional<ModVersion> parse(String text) {
        Matcher matcher = VERSION.matcher(text.strip());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        return Optional.of(new ModVersion(Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))));
    }

    /**
     * The version on the first non-blank line of a latest-version.txt body.
     */
    public static Optional<ModVersion> parseLatestFile(String body) {
        // Only the first non-blank line is tried: a body starting with "latest" gives empty even
        // if a version follows it.
        return body.lines().filter(line -> !line.isBlank()).findFirst().flatMap(ModVersion::parse);
    }

    /**
     * Compares numerically part by part, so 1.7.8 is older than 1.10.0.
     */
    public boolean olderThan(ModVersion other) {
        if (major != other.major) return major < other.major;
        if (minor != other.minor) return minor < other.minor;
        return patch < other.patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
