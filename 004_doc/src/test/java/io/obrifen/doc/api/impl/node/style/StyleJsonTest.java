/*
 * Writes each sample style to JSON with Jackson, reads it back into its own class and expects an
 * equal object, so every class's equals decides the round trip. One paragraph style is also pinned
 * to its exact JSON text. Then sparse or empty JSON is read to show which values fill the gaps,
 * down to nested borders.
 */
package io.obrifen.doc.api.impl.node.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON rules the model and the browser widget rely on.
 */
class StyleJsonTest {

	private final ObjectMapper _mapper = new ObjectMapper();

	@Test
	void stylesRoundTripAndSparseJsonTakesDefaults() throws Exception {
		List<Object> styles = List.of(
				TextStyle.DEFAULT.withBold(true).withColor(Color.decode("#FF8000")).withFontSize(10.5),
				ParagraphStyle.DEFAULT.withType(ParagraphStyle.Type.H2).withAlign(ParagraphStyle.Align.JUSTIFY)
						.withListStyleType(ParagraphStyle.ListStyleType.LOWER_ALPHA).withListStart(3),
				new SectionStyle.Builder().setMarginLeft(1).build(),
				new TableStyle.Builder().setColSizes(new double[] { 10, 20 }).build(),
				new TableRowStyle.Builder().setSize(30.0).build(), new ComponentStyle.Builder().setWidth(50).build(),
				new TableCellStyle.Builder().setColSpan(2).setTopBorder(new TableCellStyle.Border(1,
						TableCellStyle.Border.Style.DASHED, Color.decode("#abc"))).build());
		for (Object style : styles) {
			String json = _mapper.writeValueAsString(style);
			// The written JSON is the failure message, so a mismatch shows what was produced.
			assertEquals(style, _mapper.readValue(json, style.getClass()), json);
		}
		// Pins the property names and their order, enums written lowercase with hyphens
		// (LOWER_ALPHA as lower-alpha), and default values such as indent 0 and lineHeight 1.0
		// still written out.
		assertEquals("{\"type\":\"h2\",\"align\":\"justify\",\"indent\":0,\"lineHeight\":1.0,"
				+ "\"listStyleType\":\"lower-alpha\",\"listStart\":3}", _mapper.writeValueAsString(styles.get(1)));

		// Properties absent from the JSON take DEFAULT's values; enum names are read in any case.
		assertEquals(TextStyle.DEFAULT.withItalic(true), _mapper.readValue("{\"italic\":true}", TextStyle.class));
		assertEquals(ParagraphStyle.DEFAULT.withListStyleType(ParagraphStyle.ListStyleType.UPPER_ROMAN),
				_mapper.readValue("{\"listStyleType\":\"Upper-Roman\"}", ParagraphStyle.class));
		// Only the left border's style is given, so its other fields, the other borders and
		// colSpan come from defaults: top size 0.0 and colSpan 1.
		TableCellStyle cell = _mapper.readValue("{\"borders\":{\"left\":{\"style\":\"solid\"}}}",
				TableCellStyle.class);
		assertEquals(TableCellStyle.Border.Style.SOLID, cell.getBorders().getLeft().getStyle());
		assertEquals(0.0, cell.getBorders().getTop().getSize());
		assertEquals(1, cell.getColSpan());
		assertEquals(TableCellStyle.DEFAULT, _mapper.readValue("{}", TableCellStyle.class));
		// An empty object gives an empty colSizes array, not null, while a row's size stays null.
		assertEquals(0, _mapper.readValue("{}", TableStyle.class).getColSizes().length);
		assertNull(_mapper.readValue("{}", TableRowStyle.class).getSize());
	}
}
