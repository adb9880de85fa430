/*
 * Holds three mutable boolean flags, formatting, subdocs and yxml; the constructor sets all three
 * together, and each flag has its own getter and setter.
 */
package io.obrifen.doc.collab.utils;

/**
 * Options for obfuscating the document.
 */
public class ObfuscatorOptions {
    private boolean _formatting = true;
    private boolean _subdocs = true;
    private boolean _yxml = true;

    /**
     * All three flags must be passed here, because the class has no constructor without arguments.
     */
    public ObfuscatorOptions(boolean formatting, boolean subdocs, boolean yxml) {
        this._formatting = formatting;
        this._subdocs = subdocs;
        this._yxml = yxml;
    }

    public boolean isFormatting() {
        return _formatting;
    }

    public void setFormatting(boolean formatting) {
        this._formatting = formatting;
    }

    public boolean isSubdocs() {
        return _subdocs;
    }

    public void setSubdocs(boolean subdocs) {
        this._subdocs = subdocs;
    }

    public boolean isYXml() {
        return _yxml;
    }

    public void setYxml(boolean yxml) {
        this._yxml = yxml;
    }
}
