/*
 * Chooses a PDFBox font for each character from a family name and bold/italic flags. Fonts live in
 * four maps indexed by style state. The Standard 14 Type 1 fonts are registered statically under
 * family names, while custom TrueType files named in a JSON configuration are read once, on first
 * need, and kept as bytes. Each PDFFont is bound to one PDDocument and, on its first lookup that
 * needs them, turns those bytes into PDType0Font objects loaded into that document. getFont tries
 * the named font, then custom fonts, then any built-in font that can encode the character, and
 * finally Helvetica.
 */
package io.obrifen.doc.io.schema.pdf;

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

public class PDFFont {
    private final static Logger log = LoggerFactory.getLogger(PDFFont.class);

    /**
     * Family names used as map keys; getFont compares exact strings, so "arial" or "Times" find
     * nothing.
     */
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

    /**
     * "Helvetica" is registered in all four style maps, so the last fallback in getFont always
     * finds a font.
     */
    private static final String DEFAULT_FONT = FontName.HELVETICA.getName();
    private static final int FONT_STATE_SIZE = 4;

    /**
     * The index is getFont's style state (0 regular, 1 bold, 2 italic, 3 bold italic), and each
     * map goes from family name to font; being static, these instances are shared by every PDFFont
     * and every document.
     */
    private static final Map<String, PDFont>[] _buildInFonts = new Map[]{
            new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()
    };
    /**
     * Uses the same indexing as the built-in maps but holds raw TTF bytes; per-document font
     * objects are made from them in loadCustomFontsToDocument.
     */
    private static final Map<String, byte[]>[] _customFontsBytes = new Map[]{
            new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()
    };
    static {
        // common standard fonts
        PDType1Font timesRoman = new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN);
        PDType1Font timesBold = new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD);
        PDType1Font timesItalic = new PDType1Font(Standard14Fonts.FontName.TIMES_ITALIC);
        PDType1Font timesBoldItalic = new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC);
        PDType1Font helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDType1Font helveticaBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        PDType1Font helveticaItalic = new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);
        PDType1Font helveticaBoldItalic = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE);
        PDType1Font courier = new PDType1Font(Standard14Fonts.FontName.COURIER);
        PDType1Font courierBold = new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD);
        PDType1Font courierItalic = new PDType1Font(Standard14Fonts.FontName.COURIER_OBLIQUE);
        PDType1Font courierBoldItalic = new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD_OBLIQUE);
        // special fonts
        PDType1Font symbol = new PDType1Font(Standard14Fonts.FontName.SYMBOL);
        PDType1Font zapfDingbats = new PDType1Font(Standard14Fonts.FontName.ZAPF_DINGBATS);

        // all fonts:
        // Courier, CourierBold, CourierOblique, CourierBoldOblique
        // Times-Roman, Times-Bold, Times-Italic, Times-BoldItalic
        // Helvetica, Helvetica-Bold, Helvetica-Oblique, Helvetica-BoldOblique
        // Symbol, ZapfDingbats
        String timesName = FontName.TIMES_NEW_ROMAN.getName();
        String helveticaName = FontName.HELVETICA.getName();
        String courierName = FontName.COURIER.getName();
        String symbolName = FontName.SYMBOL.getName();
        String zapfDingbatsName = FontName.ZAPF_DINGBATS.getName();
        String arialName = FontName.ARIAL.getName();
        String courierNewName = FontName.COURIER_NEW.getName();
        // Times New Roman is served by the Standard 14 Times fonts, filling the four states with
        // Roman, Bold, Italic and BoldItalic.
        _buildInFonts[0].put(timesName, timesRoman);
        _buildInFonts[1].put(timesName, timesBold);
        _buildInFonts[2].put(timesName, timesItalic);
        _buildInFonts[3].put(timesName, timesBoldItalic);
        _buildInFonts[0].put(helveticaName, helvetica);
        _buildInFonts[1].put(helveticaName, helveticaBold);
        _buildInFonts[2].put(helveticaName, helveticaItalic);
        _buildInFonts[3].put(helveticaName, helveticaBoldItalic);
        _buildInFonts[0].put(courierName, courier);
        _buildInFonts[1].put(courierName, courierBold);
        _buildInFonts[2].put(courierName, courierItalic);
        _buildInFonts[3].put(courierName, courierBoldItalic);
        // Symbol and ZapfDingbats have one face each, so the same instance fills all four states
        // and bold or italic changes nothing.
        _buildInFonts[0].put(symbolName, symbol);
        _buildInFonts[0].put(zapfDingbatsName, zapfDingbats);
        _buildInFonts[1].put(symbolName, symbol);
        _buildInFonts[2].put(symbolName, symbol);
        _buildInFonts[3].put(symbolName, symbol);
        _buildInFonts[1].put(zapfDingbatsName, zapfDingbats);
        _buildInFonts[2].put(zapfDingbatsName, zapfDingbats);
        _buildInFonts[3].put(zapfDingbatsName, zapfDingbats);
        // Arial and Courier New are aliases that reuse the Helvetica and Courier instances, so
        // text in those families is drawn with the Standard 14 substitutes.
        _buildInFonts[0].put(arialName, helvetica);
        _buildInFonts[1].put(arialName, helveticaBold);
        _buildInFonts[2].put(arialName, helveticaItalic);
        _buildInFonts[3].put(arialName, helveticaBoldItalic);
        _buildInFonts[0].put(courierNewName, courier);
        _buildInFonts[1].put(courierNewName, courierBold);
        _buildInFonts[2].put(courierNewName, courierItalic);
        _buildInFonts[3].put(courierNewName, courierBoldItalic);
    }

    /**
     * This holder is only initialised when getCustomFonts first touches it, so the configuration
     * is not read until a lookup misses the built-in fonts; the JVM runs its static initialiser
     * once.
     */
    private static class CustomFontLazyHolder {
        private static boolean _loaded = false;
        static {
            loadCustomFont();
        }

        private static void loadCustomFont() {
            // The flag is set before any work is done, so a failed or partial load is never
            // retried and any later direct call returns at once.
            if (_loaded) {
                return;
            } else {
                _loaded = true;
            }

            // The location comes from a ZK Library property; when the property is unset, no custom
            // fonts exist and lookups use only the built-in fonts.
            String jsonFilePath = Library.getProperty("io.obrifen.document.pdf.font.custom.ttf");
            // return early if no custom fonts need to load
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
                byte[] bytes = Files.readAll(is);
                if (bytes.length > 0) {
                    String jsonString = new String(bytes, StandardCharsets.UTF_8);
                    arr = (JSONArray) new JSONParser().parse(jsonString);
                }
            } catch (IOException e) {
                log.warn("Failed to load custom font configuration at: {}", jsonFilePath);
                return;
            } catch (ParseException e) {
                log.warn("Failed to parse custom font configuration at: {}", jsonFilePath);
                return;
            } finally {
                Files.close(is);
            }

            if (arr == null) {
                log.warn("Failed to load custom font configuration at: {}", jsonFilePath);
                return;
            }

            for (Object item : arr) {
                if (!(item instanceof JSONObject)) {
                    log.warn("Failed to load custom font, invalid json object: {}", item);
                    continue;
                }
                JSONObject ttf = (JSONObject) item;
                String fontName = (String) ttf.get("name");
                // The indices follow the order regular, bold, italic, bold-italic, matching
                // getFont's state numbers; absent keys give null paths, which are skipped below.
                String[] fontPaths = new String[]{
                        (String) ttf.get("regular"),
                        (String) ttf.get("bold"),
                        (String) ttf.get("italic"),
                        (String) ttf.get("bold-italic")
                };
                if (fontName == null) {
                    // font name is required
                    log.warn("Failed to load custom font, font name is null");
                    continue;
                }
                for (int i = 0; i < FONT_STATE_SIZE; i++) {
                    if (fontPaths[i] == null) {
                        // styles without a configured path are skipped
                        continue;
                    }
                    // Each style succeeds or fails on its own, so a family can be partly loaded; a
                    // later entry with the same name overwrites that style's bytes.
                    byte[] bytes = getTTFAsBytes(jsonFilePath, fontPaths[i]);
                    if (bytes == null) {
                        log.warn("Failed to load custom font, font name: {}, font path: {}", fontName, fontPaths[i]);
                    } else {
                        _customFontsBytes[i].put(fontName, bytes);
                    }
                }
            }
        }

        /**
         * Creates fresh PDType0Font objects bound to the given document from the cached bytes; any
         * font whose loading throws is logged and left out of that document's maps.
         */
        private static Map<String, PDFont>[] loadCustomFontsToDocument(PDDocument document) {
            Map<String, PDFont>[] customFonts = new Map[]{new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()};
            // load to document
            for (int i = 0; i < FONT_STATE_SIZE; i++) {
                for (Map.Entry<String, byte[]> entry : _customFontsBytes[i].entrySet()) {
                    String fontName = entry.getKey();
                    byte[] bytes = entry.getValue();
                    try {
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

    /**
     * encode throws when the font cannot encode the character, so any exception counts as
     * unsupported; the encoding work is repeated on every check.
     */
    private static boolean isCharSupported(PDFont font, char c) {
        try {
            font.encode(String.valueOf(c));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves paths against the current ZK web application, so loading needs a running ZK web
     * application context.
     */
    private static InputStream getResourceAsStream(String path) {
        return WebApps.getCurrent().getResourceAsStream(path);
    }

    private static byte[] getTTFAsBytes(String jsonFilePath, String fontPath) {
        if (fontPath == null || fontPath.isEmpty()) {
            return null;
        }
        try {
            InputStream is;
            // A relative font path is taken from the JSON file's directory: config
            // "/fonts/custom.json" with path "cjk/a.ttf" reads "/fonts/cjk/a.ttf".
            if (isRelativePath(fontPath)) {
                String jsonFileLocation = jsonFilePath.substring(0, jsonFilePath.lastIndexOf("/"));
                is = getResourceAsStream(jsonFileLocation + "/" + fontPath);
            } else {
                is = getResourceAsStream(fontPath);
            }
            // A missing resource gives a null stream; try-with-resources skips closing a null
            // resource, readAllBytes then throws, and the catch returns null.
            try (is) {
                return is.readAllBytes();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Callers pass a non-empty path, so charAt(0) is in range; paths starting with '/' or "~./"
     * are used as given rather than resolved against the config directory.
     */
    private static boolean isRelativePath(String path) {
        return !Paths.get(path).isAbsolute()
                && path.charAt(0) != '/'
                && !path.startsWith("~./");
    }

    /**
     * Custom fonts made by getCustomFonts are loaded into this document, so one PDFFont serves one
     * PDDocument.
     */
    private final PDDocument _document;

    private Map<String, PDFont>[] _customFonts;

    public PDFFont(PDDocument document) {
        this._document = document;
    }

    /**
     * The first call triggers the holder's class initialisation, which reads the configuration if
     * no earlier PDFFont has done so.
     */
    private Map<String, PDFont>[] getCustomFonts() {
        if (_customFonts == null) {
            _customFonts = CustomFontLazyHolder.loadCustomFontsToDocument(_document);
        }
        return _customFonts;
    }

    // Font styles are simplified into four states, determined by bold and italic.
    // state   bold   italic
    // case 0: false  false
    // case 1: true   false
    // case 2: false  true
    // case 3: true   true
    public PDFont getFont(String fontName, char c, boolean b, boolean i) {
        // Example: b=true and i=false give 1, b=false and i=true give 2, and both true give 3.
        int fontsIndex;
        if (b && i) {
            fontsIndex = 3;
        } else if (i) {
            fontsIndex = 2;
        } else if (b) {
            fontsIndex = 1;
        } else {
            fontsIndex = 0;
        }

        // 1. by name, then custom fonts
        PDFont pdFont = _buildInFonts[fontsIndex].get(fontName);
        // Example: "Arial", bold, 'A' finds Helvetica-Bold at index 1, which encodes 'A', so
        // custom fonts are never loaded; for a character it cannot encode, the custom font with
        // that name is tried, then every custom font of that style.
        if (pdFont == null || !isCharSupported(pdFont, c)) {
            pdFont = getCustomFonts()[fontsIndex].get(fontName);
            if (pdFont == null || !isCharSupported(pdFont, c)) {
                // HashMap iteration order is unspecified, so when several fonts can encode c,
                // which one is chosen does not follow configuration order.
                for (PDFont font : getCustomFonts()[fontsIndex].values()) {
                    if (isCharSupported(font, c)) {
                        pdFont = font;
                        break;
                    }
                }
            }
        }

        // 2. build-in
        if (pdFont == null || !isCharSupported(pdFont, c)) {
            // Reached only when no custom font fits; this scans every same-style built-in, so a
            // character that only Symbol or ZapfDingbats can encode still finds a font.
            for (PDFont font : _buildInFonts[fontsIndex].values()) {
                if (isCharSupported(font, c)) {
                    pdFont = font;
                    break;
                }
            }
        }

        // failed to load font, use default font
        if (pdFont == null) {
            // If nothing encodes c, pdFont holds the custom font registered under fontName for
            // this style when one exists; otherwise it is null and is replaced here by Helvetica,
            // so the caller may still get a font that cannot encode c.
            pdFont = _buildInFonts[fontsIndex].get(DEFAULT_FONT);
        }

        return pdFont;
    }
}
