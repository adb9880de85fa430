package io.obrifen.doc.api.impl.node.style;

import java.util.Locale;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An immutable RGB colour. In JSON it is a CSS hex string such as "#ff8000". The static
 * conversions give upper-case hex strings ("#FF8000") and 3-byte RGB arrays, as DOCX uses them.
 */
public final class Color {

	private final int _rgb;

	private Color(int rgb) {
		_rgb = rgb & 0xFFFFFF;
	}

	/**
	 * Reads a hex colour: "#rrggbb", "rrggbb", "#rgb" or "rgb", in any case.
	 *
	 * @param hex the hex string, or null
	 * @return the colour, or null for null
	 * @throws IllegalArgumentException if the string is no hex colour
	 */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public static Color decode(String hex) {
		if (hex == null) {
			return null;
		}
		String s = hex.trim();
		if (s.startsWith("#")) {
			s = s.substring(1);
		}
		if (s.length() == 3) {
			s = new String(new char[] { s.charAt(0), s.charAt(0), s.charAt(1), s.charAt(1),
					s.charAt(2), s.charAt(2) });
		}
		if (s.length() != 6) {
			throw new IllegalArgumentException("Not a hex colour: " + hex);
		}
		try {
			return new Color(Integer.parseInt(s, 16));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a hex colour: " + hex, e);
		}
	}

	/**
	 * Reads a colour from its red, green and blue bytes.
	 *
	 * @param rgb three bytes, or null
	 * @return the colour, or null for null
	 * @throws IllegalArgumentException if the array does not hold three bytes
	 */
	public static Color decode(byte[] rgb) {
		if (rgb == null) {
			return null;
		}
		if (rgb.length != 3) {
			throw new IllegalArgumentException("An RGB colour needs 3 bytes, not " + rgb.length);
		}
		return new Color(((rgb[0] & 0xFF) << 16) | ((rgb[1] & 0xFF) << 8) | (rgb[2] & 0xFF));
	}

	/**
	 * @param color a colour, or null
	 * @return "#RRGGBB" in upper case, or null for null
	 */
	public static String toHexString(Color color) {
		return color == null ? null : String.format("#%06X", color._rgb);
	}

	/**
	 * @param rgb three bytes, or null
	 * @return "#RRGGBB" in upper case, or null for null
	 */
	public static String toHexString(byte[] rgb) {
		return toHexString(decode(rgb));
	}

	/**
	 * @param color a colour, or null
	 * @return its red, green and blue bytes, or null for null
	 */
	public static byte[] toBytes(Color color) {
		if (color == null) {
			return null;
		}
		return new byte[] { (byte) (color._rgb >> 16), (byte) (color._rgb >> 8), (byte) color._rgb };
	}

	/**
	 * @param hex a hex colour as {@link #decode(String)} reads it, or null
	 * @return its red, green and blue bytes, or null for null
	 */
	public static byte[] toBytes(String hex) {
		return toBytes(decode(hex));
	}

	/**
	 * @param color a colour, or null
	 * @return the AWT colour, or null for null
	 */
	public static java.awt.Color toAwtColor(Color color) {
		return color == null ? null : new java.awt.Color(color._rgb);
	}

	/**
	 * @return the CSS form "#rrggbb" in lower case, as written to JSON
	 */
	@Override
	@JsonValue
	public String toString() {
		return toHexString(this).toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Color && ((Color) o)._rgb == _rgb;
	}

	@Override
	public int hashCode() {
		return _rgb;
	}
}
