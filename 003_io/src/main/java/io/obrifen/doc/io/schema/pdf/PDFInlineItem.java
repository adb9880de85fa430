/*
 * Groups runs into one inline unit and caches their total width, updated on each add and remove;
 * changing getRuns() directly bypasses that cached width.
 */
package io.obrifen.doc.io.schema.pdf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PDFInlineItem {
    private final List<PDFRun> _runs = new ArrayList<>();
    private float _width;

    protected PDFInlineItem() {}

    protected PDFInlineItem(PDFRun run) {
        addRun(run);
    }

    protected PDFInlineItem(Collection<PDFRun> runs) {
        addRuns(runs);
    }

    public List<PDFRun> getRuns() {
        return _runs;
    }

    public void addRun(PDFRun run) {
        _runs.add(run);
        _width += run.getWidth();
    }

    public void addRuns(Collection<PDFRun> runs) {
        for(PDFRun run : runs) {
            addRun(run);
        }
    }

    public void removeRun(int index) {
        // The width is subtracted before removal, while the index still points at the run: runs of
        // width 3.5 and 2.0 give 5.5, and removeRun(0) leaves 2.0.
        _width -= _runs.get(index).getWidth();
        _runs.remove(index);
    }

    public float getWidth() {
        return _width;
    }
}
