package io.obrifen.doc.io.schema.docx;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;

/**
 * An abstract wrapper of docx content container, and the parent of root element (document) and
 * footer/header elements.
 *
 */
public abstract class AbstractBody extends AbstractVisitable {
    private final IBody _xwpf;
    protected List<AbstractBodyElement> _bodyElements = new ArrayList<>();

    public AbstractBody(IBody iBody) {
        _xwpf = iBody;
        // Built once from the POI body. Later additions must go through createParagraph or
        // createTable, or this list falls out of step with the XWPF content.
        _bodyElements = getBodyElementsFromXWPF();
    }

    @Override
    public IBody getXWPF() {
        return _xwpf;
    }

    /**
     * Get body content elements, just paragraphs and tables in it now.
     * @return the body elements
     */
    public List<AbstractBodyElement> getBodyElements() {
        return _bodyElements;
    }

    /**
     * Create a paragraph and append it to end.
     * @return created paragraph.
     */
    public abstract DOCXP createParagraph();

    /**
     * Create a table and append it to end.
     * @return created table.
     */
    public abstract DOCXTbl createTable();

    private List<AbstractBodyElement> getBodyElementsFromXWPF() {
        List<AbstractBodyElement> elements = new ArrayList<>();
        // A null element list from POI gives an empty list rather than an error.
        Optional.ofNullable(_xwpf.getBodyElements()).ifPresent(poiElements -> poiElements.forEach((e) -> {
            if (e instanceof XWPFParagraph) {
                elements.add(new DOCXP((XWPFParagraph) e, this));
            } else if (e instanceof XWPFTable) {
                elements.add(new DOCXTbl((XWPFTable) e, this));
            } else if (e instanceof XWPFSDT) {
                //content controls are skipped
            }
        }));

        return elements;
    }
}
