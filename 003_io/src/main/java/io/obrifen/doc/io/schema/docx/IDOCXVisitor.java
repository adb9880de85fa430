package io.obrifen.doc.io.schema.docx;

/**
 * 一些能够接收 IDOCXVisitable 的逻辑概念。 <br/>
 * 对标到 DOCX 中，就是一些能够读取、处理 xWPF 结构的逻辑概念。<br/>
 */
public interface IDOCXVisitor<T> {
    /**
     * One overload per concrete visitable type, so each type must have its own visit method here.
     */
    T visit(DOCXDocument document);
    T visit(DOCXHdr hdr);
    T visit(DOCXFtr ftr);
    T visit(DOCXP p);
    T visit(DOCXR r);
    T visit(DOCXTbl tbl);
    T visit(DOCXTr tr);
    T visit(DOCXTc tc);
}
