package io.obrifen.doc.io.schema.docx;

/**
 * 一些能够被 IDOCXVisitor 接受的逻辑概念。 <br/>
 * 对标到 DOCX 中，就是所有可以转化为 xWPF 对象的逻辑概念。<br/>
 * 在这些概念两两之间，有场景需要共享 xWPF 对象，这些共享就需要 visitable 有临时存储数据的能力。<br/>
 */
public interface IDOCXVisitable<T> {
    /**
     * Temp data lets two visitables share one xWPF object while a visitor walks them; the key and
     * value types are left open.
     */
    Object getTempData(Object key);
    void addTempData(Object key, Object value);

    /**
     * Double dispatch: an implementation hands itself to the visitor's matching visit overload and
     * returns that result.
     */
    T accept(IDOCXVisitor<T> visitor);
}
