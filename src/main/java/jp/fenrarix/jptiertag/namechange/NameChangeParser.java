/*
 * Turns a line-based rules text into a NameChangeBook. parse walks the lines, skipping blanks and
 * comments, and reads an optional version header, palette definitions and player rules. A palette
 * or player block may sit on one line, as "name = tokens" or inline, or span several lines inside
 * braces. For multi-line blocks collectBlock gathers the tokens and returns the index of the last
 * line it consumed, so parse's loop resumes after it. Palettes go into a map that later palettes
 * and player styles look up, so a palette is only usable after the line that defines it;
 * parseStyle then turns each player's tokens into a NameStyle.
 */
package jp.fenrarix.jptiertag.namechange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NameChangeParser {
	/**
	 * Player names must be 3 to 16 letters, digits or underscores; putPlayer silently drops any
	 * other name.
	 */
	private static final Pattern PLAYER_NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
	/**
	 * A number with an optional fraction and an optional unit, ms or s; a bare number counts as
	 * seconds.
	 */
	private static final Pattern DURATION = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)(ms|s)?$", Pattern.CASE_INSENSITIVE);
	private static final Pattern HEX = Pattern.compile("^#([0-9A-Fa-f]{3}|[0-9A-Fa-f]{6})$");
	/**
	 * Tokens that end a fill or color list, so "fill gold mint motion wave" stops collecting
	 * colors at "motion".
	 */
	private static final Set<String> KEYWORDS = Set.of("fill", "color", "motion", "shine", "sparkle", "glow", "aura", "bold", "italic", "off", "tag", "outline");
	/**
	 * Color names mapped to 24-bit RGB values; parseColor checks palettes first, so a palette
	 * named "gold" hides this entry.
	 */
	private static final Map<String, Integer> NAMED = Map.ofEntries(
		Map.entry("gold", 0xFFD700), Map.entry("goldbright", 0xFFF3A0), Map.entry("whitegold", 0xFFF8D0),
		Map.entry("amber", 0xFFB300), Map.entry("green", 0x22C55E), Map.entry("forest", 0x14532D),
		Map.entry("mint", 0x86EFAC), Map.entry("lime", 0xD9F99D), Map.entry("aqua", 0x7DD3FC),
		Map.entry("sky", 0x38BDF8), Map.entry("tide", 0x0369A1), Map.entry("deep", 0x0C4A6E),
		Map.entry("glowcyan", 0x67E8F9), Map.entry("white", 0xFFFFFF), Map.entry("black", 0x111111),
		Map.entry("slate", 0x1E293B), Map.entry("ink", 0x0F172A)
	);

	private NameChangeParser() {
	}

	public static NameChangeBook parse(String source) {
		if (source == null || source.isBlank()) {
			return NameChangeBook.empty();
		}

		Map<String, List<Integer>> palettes = new LinkedHashMap<>();
		Map<String, NameChangeBook.NameStyle> players = new LinkedHashMap<>();
		int version = 1;
		List<String> lines = source.replace("\r\n", "\n").replace('\r', '\n').lines().toList();

		for (int i = 0; i < lines.size(); i++) {
			String line = stripComment(lines.get(i)).trim();
			if (line.isEmpty()) {
				continue;
			}
			// Matching is by case-insensitive prefix, so "NameChanges 3" sets version 3 and the
			// word need not be followed by a space.
			if (line.regionMatches(true, 0, "namechanges", 0, 11)) {
				version = parseVersion(line);
				continue;
			}
			if (line.regionMatches(true, 0, "palette", 0, 7)) {
				// parsePalette returns the last line it consumed, and the loop's i++ moves past
				// it.
				i = parsePalette(lines, i, palettes);
				continue;
			}
			// "@Steve ..." is shorthand for "player Steve ...".
			if (line.startsWith("@") || line.regionMatches(true, 0, "player", 0, 6)) {
				i = parsePlayer(lines, i, palettes, players);
			}
		}

		return new NameChangeBook(version, players);
	}

	/**
	 * Reads the second whitespace-separated word; a missing or non-numeric value gives 1, and
	 * values below 1 are raised to 1, so "namechanges 0" yields 1.
	 */
	private static int parseVersion(String line) {
		String[] parts = line.split("\\s+");
		if (parts.length < 2) {
			return 1;
		}
		try {
			return Math.max(1, Integer.parseInt(parts[1]));
		} catch (NumberFormatException ignored) {
			return 1;
		}
	}

	/**
	 * Accepts "palette name { ... }" on one line, "palette name {" followed by lines up to "}", or
	 * "palette name = tokens". A header with neither a brace nor '=' defines nothing, and only the
	 * brace block returns a line index past start.
	 */
	private static int parsePalette(List<String> lines, int start, Map<String, List<Integer>> palettes) {
		String header = stripComment(lines.get(start)).trim();
		List<String> body = new ArrayList<>();
		if (header.contains("{") && header.contains("}")) {
			int open = header.indexOf('{');
			String name = paletteName(header.substring("palette".length(), open));
			// The body runs from the first '{' to the last '}' on the line.
			body.addAll(tokens(header.substring(open + 1, header.lastIndexOf('}'))));
			// Parsed against the palettes defined so far, so a palette can include earlier ones;
			// reusing a name replaces the earlier palette.
			palettes.put(name, parseColors(body, palettes));
			return start;
		}

		if (header.contains("{")) {
			String name = paletteName(header.substring("palette".length(), header.indexOf('{')));
			int end = collectBlock(lines, start, body);
			palettes.put(name, parseColors(body, palettes));
			return end;
		}

		int equals = header.indexOf('=');
		if (equals < 0) {
			return start;
		}
		String name = paletteName(header.substring("palette".length(), equals));
		body.addAll(tokens(header.substring(equals + 1)));
		palettes.put(name, parseColors(body, palettes));
		return start;
	}

	/**
	 * Lowercases the name and drops a stray '=', so " Sea = " from "palette Sea = {" becomes
	 * "sea".
	 */
	private static String paletteName(String raw) {
		return raw.trim().toLowerCase(Locale.ROOT).replace("=", "").trim();
	}

	/**
	 * Mirrors parsePalette's three forms. In the inline form the first word is the name and the
	 * rest are style tokens, as in "player Steve fill gold bold".
	 */
	private static int parsePlayer(List<String> lines, int start, Map<String, List<Integer>> palettes, Map<String, NameChangeBook.NameStyle> players) {
		String header = stripComment(lines.get(start)).trim();
		List<String> body = new ArrayList<>();
		if (header.startsWith("@")) {
			header = "player " + header.substring(1).trim();
		}
		String after = header.substring("player".length()).trim();

		if (after.contains("{") && after.contains("}")) {
			int open = after.indexOf('{');
			String name = after.substring(0, open).trim();
			body.addAll(tokens(after.substring(open + 1, after.lastIndexOf('}'))));
			putPlayer(players, palettes, name, body);
			return start;
		}

		if (after.contains("{")) {
			String name = after.substring(0, after.indexOf('{')).trim();
			int end = collectBlock(lines, start, body);
			putPlayer(players, palettes, name, body);
			return end;
		}

		String[] parts = after.split("\\s+", 2);
		String name = parts[0];
		if (parts.length > 1) {
			body.addAll(tokens(parts[1]));
		}
		putPlayer(players, palettes, name, body);
		return start;
	}

	/**
	 * Scans from the header line; text up to each '{' is discarded, and tokens are kept from there
	 * until the first '}' that follows. Returns the index of the line holding that '}', or the
	 * last line if the block never closes, in which case every token to the end is kept.
	 */
	private static int collectBlock(List<String> lines, int start, List<String> body) {
		boolean inside = false;
		for (int i = start; i < lines.size(); i++) {
			String line = stripComment(lines.get(i));
			for (int j = 0; j < line.length(); j++) {
				char c = line.charAt(j);
				if (c == '{') {
					inside = true;
					line = line.substring(j + 1);
					// Restarts the scan on the text after the brace, which is why j is reset to -1
					// rather than 0.
					j = -1;
					continue;
				}
				if (inside && c == '}') {
					// Anything after the closing brace on this line is ignored.
					body.addAll(tokens(line.substring(0, line.indexOf('}'))));
					return i;
				}
			}
			if (inside) {
				// A line inside the block with no brace contributes all of its tokens.
				body.addAll(tokens(line));
			}
		}
		return lines.size() - 1;
	}

	private static void putPlayer(Map<String, NameChangeBook.NameStyle> players, Map<String, List<Integer>> palettes, String nameRaw, List<String> body) {
		// Quotes are removed, so "\"Steve\"" is accepted as Steve.
		String player = nameRaw.replace("\"", "").trim();
		if (!PLAYER_NAME.matcher(player).matches()) {
			return;
		}
		NameChangeBook.NameStyle style = parseStyle(player, body, palettes);
		// The key is lowercased, so a later rule for the same name in any case replaces an earlier
		// one, while the style keeps the name as written.
		players.put(player.toLowerCase(Locale.ROOT), style);
	}

	/**
	 * Reads keyword-led settings in order and ignores unknown tokens. For example "fill gold mint
	 * motion wave 1500ms shine" gives fill [0xFFD700, 0x86EFAC], WAVE, period 1.5 and shine 0.45.
	 */
	private static NameChangeBook.NameStyle parseStyle(String player, List<String> body, Map<String, List<Integer>> palettes) {
		List<Integer> fill = new ArrayList<>();
		NameChangeBook.Motion motion = NameChangeBook.Motion.NONE;
		float period = 2.0F;
		float shine = 0.0F;
		Integer sparkle = null;
		float sparkleRadius = 0.0F;
		Integer glow = null;
		float aura = 0.7F;
		boolean bold = false;
		boolean italic = false;
		boolean off = false;
		NameChangeBook.NameTag tag = NameChangeBook.NameTag.NONE;
		Integer outlineColor = null;

		for (int i = 0; i < body.size(); i++) {
			String token = body.get(i).toLowerCase(Locale.ROOT);
			switch (token) {
				case "fill", "color" -> {
					List<String> colors = new ArrayList<>();
					// Collects every token up to the next keyword; a later fill or color keyword
					// replaces the whole list.
					while (i + 1 < body.size() && !KEYWORDS.contains(body.get(i + 1).toLowerCase(Locale.ROOT))) {
						colors.add(body.get(++i));
					}
					fill = parseColors(colors, palettes);
				}
				case "motion" -> {
					if (i + 1 < body.size()) {
						motion = parseMotion(body.get(++i));
					}
					// A period is consumed only when the next token is a duration, so "motion wave
					// 3" gives 3 seconds and "motion wave bold" leaves 2.
					if (i + 1 < body.size() && DURATION.matcher(body.get(i + 1)).matches()) {
						period = parseDuration(body.get(++i));
					}
				}
				// Without a number shine is 0.45; optionalFloat does not advance i, so the number
				// itself is consumed by the check after the switch.
				case "shine" -> shine = optionalFloat(body, i, 0.45F);
				case "sparkle" -> {
					if (i + 1 < body.size()) {
						// The token after "sparkle" is consumed whether or not it is a color, and
						// an unrecognized one falls back to lime.
						sparkle = parseColor(body.get(++i), palettes);
					}
					// The radius resets to 0.2 on each sparkle keyword unless a number follows.
					sparkleRadius = 0.2F;
					if (i + 1 < body.size() && isFloat(body.get(i + 1))) {
						sparkleRadius = clamp01(Float.parseFloat(body.get(++i)));
					}
					if (sparkle == null) {
						sparkle = NAMED.get("lime");
					}
				}
				case "glow" -> {
					if (i + 1 < body.size()) {
						glow = parseColor(body.get(++i), palettes);
					}
				}
				case "aura" -> aura = optionalFloat(body, i, 0.85F);
				case "bold" -> bold = true;
				case "italic" -> italic = true;
				case "off" -> off = true;
				case "tag" -> {
					if (i + 1 < body.size()) {
						tag = parseTag(body.get(++i));
					}
				}
				case "outline" -> {
					if (i + 1 < body.size()) {
						outlineColor = parseOutline(body.get(++i), palettes);
					}
				}
				default -> {
				}
			}
			// Consumes the optional number after shine or aura, clamped to 0..1, so "aura 2" sets
			// aura to 1.0.
			if (token.equals("shine") && i + 1 < body.size() && isFloat(body.get(i + 1))) {
				shine = clamp01(Float.parseFloat(body.get(++i)));
			}
			if (token.equals("aura") && i + 1 < body.size() && isFloat(body.get(i + 1))) {
				aura = clamp01(Float.parseFloat(body.get(++i)));
			}
		}

		// With "off" and no fill, the fill list stays empty.
		if (fill.isEmpty() && !off) {
			fill = List.of(0xFFFFFF);
		}

		return new NameChangeBook.NameStyle(player, fill, motion, period, shine, sparkle, sparkleRadius, glow, aura, bold, italic, off, tag, outlineColor);
	}

	private static Integer parseOutline(String raw, Map<String, List<Integer>> palettes) {
		String key = raw.toLowerCase(Locale.ROOT);
		// Integer.MIN_VALUE marks a disabled outline; null means "auto".
		if (key.equals("off") || key.equals("none")) {
			return Integer.MIN_VALUE;
		}
		if (key.equals("auto")) {
			return null;
		}
		// Any other token that is not a palette, named color or hex code also returns null, which
		// counts as auto.
		return parseColor(raw, palettes);
	}

	private static NameChangeBook.NameTag parseTag(String raw) {
		return switch (raw.toLowerCase(Locale.ROOT)) {
			case "pro" -> NameChangeBook.NameTag.PRO;
			case "developer", "dev" -> NameChangeBook.NameTag.DEVELOPER;
			default -> NameChangeBook.NameTag.NONE;
		};
	}

	/**
	 * Only peeks at the next token; the caller must advance i itself.
	 */
	private static float optionalFloat(List<String> body, int i, float fallback) {
		return i + 1 < body.size() && isFloat(body.get(i + 1)) ? clamp01(Float.parseFloat(body.get(i + 1))) : fallback;
	}

	private static NameChangeBook.Motion parseMotion(String raw) {
		return switch (raw.toLowerCase(Locale.ROOT)) {
			case "wave" -> NameChangeBook.Motion.WAVE;
			case "drift" -> NameChangeBook.Motion.DRIFT;
			case "pulse" -> NameChangeBook.Motion.PULSE;
			default -> NameChangeBook.Motion.NONE;
		};
	}

	/**
	 * "1500ms" gives 1.5, while "3s" and "3" give 3; results are floored at 0.2 seconds, so "50ms"
	 * gives 0.2.
	 */
	private static float parseDuration(String raw) {
		Matcher matcher = DURATION.matcher(raw);
		if (!matcher.matches()) {
			return 2.0F;
		}
		float value = Float.parseFloat(matcher.group(1));
		if ("ms".equalsIgnoreCase(matcher.group(2))) {
			return Math.max(0.2F, value / 1000.0F);
		}
		return Math.max(0.2F, value);
	}

	/**
	 * Skips separator tokens, expands a palette name into all of its colors and drops unrecognized
	 * tokens, so "gold -> sea" with sea = [a, b] gives [gold, a, b].
	 */
	private static List<Integer> parseColors(List<String> tokens, Map<String, List<Integer>> palettes) {
		List<Integer> colors = new ArrayList<>();
		for (String token : tokens) {
			if (token.equals("..") || token.equals("->") || token.equals("~>") || token.equals(",")) {
				continue;
			}
			String key = token.toLowerCase(Locale.ROOT);
			if (palettes.containsKey(key)) {
				colors.addAll(palettes.get(key));
				continue;
			}
			Integer parsed = parseColor(token, palettes);
			if (parsed != null) {
				colors.add(parsed);
			}
		}
		return colors;
	}

	/**
	 * A palette name yields its first color, and an empty palette falls through to the named
	 * colors. Three-digit hex is doubled per digit, so "#abc" becomes "aabbcc", or 0xAABBCC;
	 * anything else returns null.
	 */
	private static Integer parseColor(String raw, Map<String, List<Integer>> palettes) {
		String key = raw.toLowerCase(Locale.ROOT);
		if (palettes.containsKey(key) && !palettes.get(key).isEmpty()) {
			return palettes.get(key).getFirst();
		}
		if (NAMED.containsKey(key)) {
			return NAMED.get(key);
		}
		Matcher matcher = HEX.matcher(raw);
		if (!matcher.matches()) {
			return null;
		}
		String hex = matcher.group(1);
		if (hex.length() == 3) {
			hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
		}
		return Integer.parseInt(hex, 16);
	}

	private static List<String> tokens(String raw) {
		List<String> tokens = new ArrayList<>();
		for (String token : raw.trim().split("\\s+")) {
			// Only lone braces are dropped; a brace attached to a word, as in "gold}", stays in
			// the token.
			if (!token.isBlank() && !token.equals("{") && !token.equals("}")) {
				tokens.add(token);
			}
		}
		return tokens;
	}

	private static String stripComment(String line) {
		// "//" cuts the rest of the line even in the middle of a token.
		int comment = line.indexOf("//");
		if (comment >= 0) {
			line = line.substring(0, comment);
		}
		String trimmed = line.trim();
		// A leading '#' starts a comment unless it begins a hex color.
		if (trimmed.startsWith("#") && (trimmed.length() == 1 || !isHexChar(trimmed.charAt(1)))) {
			return "";
		}
		return line;
	}

	private static boolean isHexChar(char c) {
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
	}

	private static boolean isFloat(String raw) {
		try {
			Float.parseFloat(raw);
			return true;
		} catch (NumberFormatException ignored) {
			return false;
		}
	}

	/**
	 * Values outside 0..1 are clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
	 */
	private static float clamp01(float value) {
		return Math.max(0.0F, Math.min(1.0F, value));
	}
}
