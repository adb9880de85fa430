/*
 * Wraps a POI XWPFDocument as the root body. On construction it wraps the settings and, if
 * present, the body's section properties. It then indexes headers and footers by the relationship
 * id that targets each part, so they can be looked up by id. New paragraphs and tables are created
 * through POI and appended to the body-element list. write serializes the underlying POI document.
 */
package io.obrifen.doc.io.schema.docx;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract wrapper of word document.
 * <p>
 * Reference: <ol><li>{@link CTBody}. </li></ol>
 *
 */
public class DOCXDocument extends AbstractBody {
    private static final Logger log = LoggerFactory.getLogger(DOCXDocument.class);

    private final XWPFDocument _xwpf;
    private final CTDocument1 _ct;
    private final DOCXSettings _settings;
    private DOCXSectPr _sectPr;

    private final Map<String, DOCXHdr> _idToHdr = new HashMap<>();
    private final Map<String, DOCXFtr> _idToFtr = new HashMap<>();

    public DOCXDocument(XWPFDocument xwpfDocument) {
        super(xwpfDocument);
        _xwpf = xwpfDocument;
        _ct = _xwpf.getDocument();
        _settings = new DOCXSettings(_xwpf.getSettings(), this);
        // Left null when the body has no sectPr; getSectPr(true) creates one later on demand.
        _sectPr = _ct.getBody().isSetSectPr() ? new DOCXSectPr(_ct.getBody().getSectPr()) : null;

        // Must run after _xwpf is assigned, because building the maps reads its relationships and
        // its header and footer lists.
        initHdrFtrMaps();
    }
    @Override
    public CTDocument1 getCT() {
        return _ct;
    }

    @Override
    public Object accept(IDOCXVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public XWPFDocument getXWPF() {
        return _xwpf;
    }

    @Override
    public IXWPFElement getParent() {
        return null;
    }

    public void write(OutputStream os) throws IOException {
        _xwpf.write(os);
    }

    public DOCXSettings getSettings() {
        return _settings;
    }


    @Override
    public DOCXP createParagraph() {
        DOCXP paragraph = new DOCXP(_xwpf.createParagraph(), this);
        _bodyElements.add(paragraph);
        return paragraph;
    }
    @Override
    public DOCXTbl createTable() {
        DOCXTbl table = new DOCXTbl(_xwpf.createTable(), this);
        _bodyElements.add(table);
        return table;
    }
    /**
     * Get the section properties of document.
     * @return the section properties of document.
     */
    public DOCXSectPr getSectPr() {
        return getSectPr(false);
    }
    /**
     * Get or create section properties of document.
     * @param create whether create section properties if doesn't exist
     * @return section properties.
     */
    public DOCXSectPr getSectPr(boolean create) {
        if (_sectPr == null && create) {
            CTBody ctBody = _ct.getBody();
            // Reuses a sectPr already present in the XML, so a second one is not added.
            CTSectPr ctSectPr = ctBody.isSetSectPr() ? ctBody.getSectPr() : ctBody.addNewSectPr();
            _sectPr = new DOCXSectPr(ctSectPr);
        }
        return _sectPr;
    }

    public DOCXHdr getHeaderById(String id) {
        return _idToHdr.get(id);
    }
    public DOCXFtr getFooterById(String id) {
        return _idToFtr.get(id);
    }

    private void initHdrFtrMaps() {
        Map<URI, String> uriToId = new HashMap<>();
        try {
            // Maps each relationship's target URI to its id, so a header or footer part can be
            // matched to the id that references it.
            _xwpf.getPackagePart().getRelationships().forEach((rel -> {
                uriToId.put(rel.getTargetURI(), rel.getId());
            }));
        } catch (InvalidFormatException e) {
            // On this failure the URI map stays empty, no header or footer is indexed, and
            // construction still completes.
            log.error("Failed to get relationships: {}", e.getMessage());
        }

        _xwpf.getHeaderList().forEach((xwpfHeader -> {
            String id = uriToId.get(xwpfHeader.getPackagePart().getPartName().getURI());
            // A header whose part is not the target of any document relationship is skipped and
            // cannot be found by id.
            if (id != null)
                _idToHdr.put(id, new DOCXHdr(xwpfHeader));
        }));
        _xwpf.getFooterList().forEach((xwpfFooter -> {
            String id = uriToId.get(xwpfFooter.getPackagePart().getPartName().getURI());
            if (id != null)
                _idToFtr.put(id, new DOCXFtr(xwpfFooter));
        }));
    }
}
