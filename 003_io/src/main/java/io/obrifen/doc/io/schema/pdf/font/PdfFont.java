/*
 * Chooses a PDFBox font for each character from a family name plus bold and italic flags. Standard
 * Type 1 fonts are built in a static initializer and shared by every instance. Custom TrueType
 * files named in a JSON configuration are read once, when the holder class initializes, into
 * static byte maps. They are then embedded as Type 0 fonts into each instance's document the first
 * time a lookup needs them. Every font table is an array of four maps indexed regular, bold,
 * italic, bold-italic, and getFont walks built-in, custom and fallback candidates in a fixed
 * order.
 */
package io.obrifen.doc.io.schema.pdf.font;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.io.Files;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.json.parser.JSONParser;
import org.zkoss.json.parser.ParseException;
import org.zkoss.lang.Library;
import org.zkoss.zk.ui.WebApps;

/**
 * In this class, fonts are supported in two ways: built-in fonts and custom fonts.
 * Custom fonts are kept as bytes and are loaded into each new document when it is built.
 * When the requested font does not support a character, other candidate fonts are tried, and the
 * default Helvetica font is used when the character is still not supported.
 */
public class PdfFont {
    private static final Logger log = LoggerFactory.getLogger(PdfFont.class);

    private enum FontName {
        TIMES_NEW_ROMAN("Times New Roman"),
        HELVETICA("Helvetica"),
        COURIER("Courier"),
        SYMBOL("Symbol"),
        ZAPF_DINGBATS("ZapfDingbats"),
        ARIAL("Arial"),
        COURIER_NEW("Courier New");

        private final String _name;

        FontName(String name) {
            this._name = name;
        }

        private String getName() {
            return _name;
        }
    }

    private static final String DEFAULT_FONT = FontName.HELVETICA.getName();
    /**
     * Number of style slots; indices 0 to 3 are regular, bold, italic and bold-italic, and the
     * custom font loops rely on this count matching the four-element arrays.
     */
    private static final int FONT_STATE_SIZE = 4;
    /**
     * Built-in fonts by family name for each style slot; filled only in the static initializer and
     * shared by all instances and documents.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, PDFont>[] _buildInFonts =
            new Map[]{new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()};
    /**
     * Raw custom TrueType bytes for each style slot, filled once by CustomFontLazyHolder. They are
     * kept as bytes because loadCustomFonts needs a target document to create font objects.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, byte[]>[] _customFontsBytes =
            new Map[]{new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()};
    private final PDDocument _document;
    /**
     * Fonts embedded into _document, created on first need by getCustomFonts and reused for later
     * lookups on this instance.
     */
    private Map<String, PDFont>[] _customFonts;

    static {
        // initialization of built-in fonts
        PDFont times = new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN);
        PDFont timesBold = new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD);
        PDFont timesItalic = new PDType1Font(Standard14Fonts.FontName.TIMES_ITALIC);
        PDFont timesBoldItalic = new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC);
        PDFont helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDFont helveticaBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        PDFont helveticaItalic = new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
        PDFont helveticaBoldItalic = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE);
        PDFont courier = new PDType1Font(Standard14Fonts.FontName.COURIER);
        PDFont courierBold = new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD);
        PDFont courierItalic = new PDType1Font(Standard14Fonts.FontName.COURIER_OBLIQUE);
        PDFont courierBoldItalic = new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE);
        PDFont symbol = new PDType1Font(Standard14Fonts.FontName.SYMBOL);
        PDFont zapfDingbats = new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS);

        String timesName = FontName.TIMES_NEW_ROMAN.getName();
        String helveticaName = FontName.HELVETICA.getName();
        String courierName = FontName.COURIER.getName();
        String symbolName = FontName.SYMBOL.getName();
        String zapfDingbatsName = FontName.ZAPF_DINGBATS.getName();
        String arialName = FontName.ARIAL.getName();
        String courierNewName = FontName.COURIER_NEW.getName();
        int iRegular = 0;
        int iBold = 1;
        int iItalic = 2;
        int iBoldItalic = 3;

        // Times Roman
        _buildInFonts[iRegular].put(timesName, times);
        _buildInFonts[iBold].put(timesName, timesBold);
        _buildInFonts[iItalic].put(timesName, timesItalic);
        _buildInFonts[iBoldItalic].put(timesName, timesBoldItalic);

        // Helvetica
        _buildInFonts[iRegular].put(helveticaName, helvetica);
        _buildInFonts[iBold].put(helveticaName, helveticaBold);
        _buildInFonts[iItalic].put(helveticaName, helveticaItalic);
        _buildInFonts[iBoldItalic].put(helveticaName, helveticaBoldItalic);

        // Courier
        _buildInFonts[iRegular].put(courierName, courier);
        _buildInFonts[iBold].put(courierName, courierBold);
        _buildInFonts[iItalic].put(courierName, courierItalic);
        _buildInFonts[iBoldItalic].put(courierName, courierBoldItalic);

        // Symbol
        _buildInFonts[iRegular].put(symbolName, symbol);
        // Symbol and ZapfDingbats have no styled variants, so every slot maps to the same font and
        // bold or italic requests still resolve.
        _buildInFonts[iBold].put(symbolName, symbol);
        _buildInFonts[iItalic].put(symbolName, symbol);
        _buildInFonts[iBoldItalic].put(symbolName, symbol);

        // Zapf
        _buildInFonts[iRegular].put(zapfDingbatsName, zapfDingbats);
        _buildInFonts[iBold].put(zapfDingbatsName, zapfDingbats);
        _buildInFonts[iItalic].put(zapfDingbatsName, zapfDingbats);
        _buildInFonts[iBoldItalic].put(zapfDingbatsName, zapfDingbats);

        //Alias
        // Arial (alias for Helvetica)
        _buildInFonts[iRegular].put(arialName, helvetica);
        _buildInFonts[iBold].put(arialName, helveticaBold);
        _buildInFonts[iItalic].put(arialName, helveticaItalic);
        _buildInFonts[iBoldItalic].put(arialName, helveticaBoldItalic);

        // Courier New (alias for Courier)
        _buildInFonts[iRegular].put(courierNewName, courier);
        _buildInFonts[iBold].put(courierNewName, courierBold);
        _buildInFonts[iItalic].put(courierNewName, courierItalic);
        _buildInFonts[iBoldItalic].put(courierNewName, courierBoldItalic);
    }

    private static boolean isCharSupported(PDFont font, char c) {
        try {
            // Encoding throws when the font cannot map the character, so any exception is read as
            // unsupported.
            font.encode(String.valueOf(c));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static InputStream getResourceAsStream(String path) {
        return WebApps.getCurrent().getResourceAsStream(path);
    }

    /**
     * Get ttf file content as bytes, if loading fails, null will be returned.
     *
     * @return the file content, or null if loading fails
     */
    private static byte[] getTTFAsBytes(String jsonFilePath, String fontPath) {
        if (fontPath == null || fontPath.isEmpty()) {
            return null;
        }
        try {
            InputStream is;
            if (isRelativePath(fontPath)) {
                // Relative font paths are resolved against the directory of the JSON file; e.g.
                // config /conf/fonts.json with path a.ttf reads /conf/a.ttf. A config path with no
                // slash makes substring throw, which the catch turns into null.
                String jsonFileLocation = jsonFilePath.substring(0, jsonFilePath.lastIndexOf("/"));
                is = getResourceAsStream(jsonFileLocation + "/" + fontPath);
            } else {
                is = getResourceAsStream(fontPath);
            }
            // The try-with-resources closes the stream. A null stream makes readAllBytes throw,
            // and the catch turns that into null as well.
            try (is) {
                return is.readAllBytes();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isRelativePath(String path) {
        // Absolute filesystem paths, paths starting with a slash and paths starting with ~./ are
        // used as given. charAt(0) is only safe because getTTFAsBytes rejects empty paths first.
        return !Paths.get(path).isAbsolute() && path.charAt(0) != '/' && !path.startsWith("~./");
    }

    public PdfFont(PDDocument document) {
        this._document = document;
    }

    private Map<String, PDFont>[] getCustomFonts() {
        if (_customFonts == null) {
            // First access initializes CustomFontLazyHolder, whose static block reads the
            // configuration before loadCustomFonts runs, so the byte maps are filled by the time
            // they are embedded.
            _customFonts = CustomFontLazyHolder.loadCustomFonts(_document);
        }
        return _customFonts;
    }

    /**
     * find the appropriate font based on the fontName and text which will show on screen.
     */
    public PDFont getFont(String fontName, char c, boolean bold, boolean italic) {
        // Maps the flags to a style slot: bold and italic give 3, italic alone 2, bold alone 1,
        // neither 0.
        int fontsIndex = bold && italic ? 3 : (italic ? 2 : (bold ? 1 : 0));
        PDFont pdFont = _buildInFonts[fontsIndex].get(fontName);
        // Custom fonts are loaded into the document only when the named built-in font is missing
        // or cannot encode the character.
        if (pdFont == null || !isCharSupported(pdFont, c)) {
            //custom search (by fontName)
            pdFont = getCustomFonts()[fontsIndex].get(fontName);
            if (pdFont == null || !isCharSupported(pdFont, c)) {
                //custom search
                for (PDFont font : getCustomFonts()[fontsIndex].values()) {
                    if (isCharSupported(font, c)) {
                        pdFont = font;
                        break;
                    }
                }
            }
        }
        // Reached when the current candidate is null or cannot encode the character; scans
        // built-in fonts of the same style in map iteration order.
        if (pdFont == null || !isCharSupported(pdFont, c)) {
            //build-in search
            for (PDFont font : _buildInFonts[fontsIndex].values()) {
                if (isCharSupported(font, c)) {
                    pdFont = font;
                    break;
                }
            }
        }

        // Only a null result falls back to Helvetica; e.g. a family unknown to both tables whose
        // character no font encodes ends here. A named custom font lacking the character is
        // returned as is.
        if (pdFont == null) {
            pdFont = _buildInFonts[fontsIndex].get(DEFAULT_FONT);
        }
        return pdFont;
    }

    /**
     * Loads the custom font configuration once, on first use.
     */
    private static class CustomFontLazyHolder {
        /**
         * Guards loadCustomFont against running twice. It is set before any work, so a failed load
         * is not retried.
         */
        private static boolean _loaded = false;

        static {
            loadCustomFont();
        }

        /**
         * Load custom font. Enter the location of the font configuration file through
         * the "io.obrifen.document.pdf.font.custom.ttf" library property.
         * The configuration file is a json array. The field "name" represents
         * the name of the font. The fields "regular", "bold", "italic",
         * "bold-italic" represent the locations of the font files.
         */
        private static void loadCustomFont() {
            if (_loaded) {
                return;
            }
            _loaded = true;
            // With no property set there are no custom fonts, and every custom lookup finds empty
            // maps.
            String jsonFilePath = Library.getProperty("io.obrifen.document.pdf.font.custom.ttf");
            if (jsonFilePath == null) {
                return;
            }
            JSONArray arr = null;
            InputStream is = null;
            try {
                is = getResourceAsStream(jsonFilePath);
                if (is == null) {
                    log.warn("Failed to load custom font configuration at: {}", jsonFilePath);
                    return;
                }
                // An empty file leaves arr null, which is logged below as a load failure.
                byte[] bytes = Files.readAll(is);
                if (bytes.length > 0) {
                    String jsonString = new String(bytes, StandardCharsets.UTF_8);
                    arr = (JSONArray) (new JSONParser().parse(jsonString));
                }
            } catch (IOException e) {
                log.warn("Failed to load custom font configuration at: {}", jsonFilePath);
                return;
            } catch (ParseException e) {
                log.warn("Failed to parse custom font configuration at: {}", jsonFilePath);
                return;
            } finally {
                // Runs on every exit from the try, including the early returns.
                Files.close(is);
            }
            if (arr == null) {
                log.warn("Failed to load custom font configuration at: {}", jsonFilePath);
                return;
            }
            for (Object item : arr) {
                // Entries that are not JSON objects are skipped with a warning rather than
                // stopping the remaining fonts.
                if (!(item instanceof JSONObject ttf)) {
                    log.warn("Failed to load custom font, invalid json object: {}", item);
                    continue;
                }
                String fontName = (String) ttf.get("name");
                // The order must match the style slot indices used by getFont: regular, bold,
                // italic, bold-italic.
                String[] fontPaths = new String[]{
                        (String) ttf.get("regular"),
                        (String) ttf.get("bold"),
                        (String) ttf.get("italic"),
                        (String) ttf.get("bold-italic")};

                if (fontName == null) {
                    log.warn("Failed to load custom font, font name is null");
                    continue;
                }
                for (int i = 0; i < FONT_STATE_SIZE; i++) {
                    // Missing style keys are skipped silently. A path that fails to load is logged
                    // and leaves that slot unset, so lookups for that style fall through to other
                    // fonts.
                    if (fontPaths[i] != null) {
                        byte[] bytes = getTTFAsBytes(jsonFilePath, fontPaths[i]);
                        if (bytes == null) {
                            log.warn("Failed to load custom font, font name: {}, font path: {}", fontName, fontPaths[i]);
                        } else {
                            // A later entry with the same name replaces an earlier one in that
                            // slot.
                            _customFontsBytes[i].put(fontName, bytes);
                        }
                    }
                }
            }
        }

        /**
         * Loads all custom fonts into the given document.
         */
        private static Map<String, PDFont>[] loadCustomFonts(PDDocument document) {
            @SuppressWarnings("unchecked")
            Map<String, PDFont>[] customFonts = new Map[]{new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()};
            for (int i = 0; i < FONT_STATE_SIZE; i++) {
                for (Map.Entry<String, byte[]> entry : _customFontsBytes[i].entrySet()) {
                    String fontName = entry.getKey();
                    byte[] bytes = entry.getValue();
                    try {
                        // Each call parses the bytes again into the given document, so each
                        // document gets its own font objects. A font that fails to parse is logged
                        // and left out.
                        PDType0Font font = PDType0Font.load(document, new ByteArrayInputStream(bytes));
                        customFonts[i].put(fontName, font);
                    } catch (Exception e) {
                        log.warn("Failed to load font to pdf document, font name: {}", fontName);
                    }
                }
            }
            return customFonts;
        }
    }
}
