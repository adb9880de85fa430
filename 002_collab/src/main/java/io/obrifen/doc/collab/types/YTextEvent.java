package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.structs.ContentEmbed;
import io.obrifen.doc.collab.structs.ContentFormat;
import io.obrifen.doc.collab.structs.ContentString;
import io.obrifen.doc.collab.structs.ContentType;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.utils.Delta;
import io.obrifen.doc.collab.utils.DeltaDelete;
import io.obrifen.doc.collab.utils.DeltaInsert;
import io.obrifen.doc.collab.utils.DeltaRetain;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.YEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Event handed to text observers. getDelta describes the change as retain, insert and delete
 * operations with their formatting attributes.
 */
public class YTextEvent extends YEvent {
    private List<Delta> _textDelta = null;

    /**
     * The changed attributes of the type itself (the non-null entries of subs) are read through
     * getKeys.
     */
    public YTextEvent(final YText ytext, final Transaction transaction, final Set<String> subs) {
        super(ytext, transaction);
    }

    /**
     * Computes (once) the text change of the transaction. Inserted runs carry the attributes
     * active at their position, retains carry the attributes that changed on them. Format items
     * made redundant by the change are deleted on the way.
     */
    public List<Delta> getDelta() {
        if (_textDelta == null) {
            List<Delta> delta = new ArrayList<>();
            Transaction.transact(_target.getDoc(), transaction -> {
                new DeltaBuilder(delta).build(transaction, ((YText) _target).getStart());
            });
            _textDelta = delta;
        }
        return _textDelta;
    }

    /**
     * The running state of one delta computation.
     */
    private class DeltaBuilder {
        private final List<Delta> _delta;
        private final Map<String, Object> _currentAttributes = new HashMap<>();
        private final Map<String, Object> _oldAttributes = new HashMap<>();
        private final Map<String, Object> _attributes = new HashMap<>();
        private String _action = null;
        private Object _insert = "";
        private int _retain = 0;
        private int _deleteLen = 0;

        DeltaBuilder(List<Delta> delta) {
            _delta = delta;
        }

        /**
         * Closes the pending operation and adds it to the delta unless it is empty.
         */
        private void addOp() {
            if (_action == null) {
                return;
            }
            Delta op = null;
            switch (_action) {
                case "delete":
                    if (_deleteLen > 0) {
                        op = new DeltaDelete(_deleteLen);
                    }
                    _deleteLen = 0;
                    break;
                case "insert":
                    if (!(_insert instanceof String) || !((String) _insert).isEmpty()) {
                        op = new DeltaInsert(_insert);
                        if (!_currentAttributes.isEmpty()) {
                            op.setAttributes(new HashMap<>(_currentAttributes));
                        }
                    }
                    _insert = "";
                    break;
                default:
                    if (_retain > 0) {
                        op = new DeltaRetain(_retain);
                        if (!_attributes.isEmpty()) {
                            op.setAttributes(new HashMap<>(_attributes));
                        }
                    }
                    _retain = 0;
                    break;
            }
            if (op != null) {
                _delta.add(op);
            }
            _action = null;
        }

        private void startAction(String action) {
            if (!action.equals(_action)) {
                addOp();
                _action = action;
            }
        }

        void build(Transaction transaction, Item item) {
            while (item != null) {
                if (item.getContent() instanceof ContentType || item.getContent() instanceof ContentEmbed) {
                    if (adds(item)) {
                        if (!deletes(item)) {
                            addOp();
                            _action = "insert";
                            _insert = item.getContent().getContent().get(0);
                            addOp();
                        }
                    } else if (deletes(item)) {
                        startAction("delete");
                        _deleteLen += 1;
                    } else if (!item.isDeleted()) {
                        startAction("retain");
                        _retain += 1;
                    }
                } else if (item.getContent() instanceof ContentString) {
                    if (adds(item)) {
                        if (!deletes(item)) {
                            startAction("insert");
                            _insert = _insert + ((ContentString) item.getContent()).getStr();
                        }
                    } else if (deletes(item)) {
                        startAction("delete");
                        _deleteLen += item.length();
                    } else if (!item.isDeleted()) {
                        startAction("retain");
                        _retain += item.length();
                    }
                } else if (item.getContent() instanceof ContentFormat) {
                    formatItem(transaction, item, (ContentFormat) item.getContent());
                }
                item = (Item) item.getRight();
            }
            addOp();
            // trailing retains without attributes say nothing
            while (!_delta.isEmpty()) {
                Delta lastOp = _delta.get(_delta.size() - 1);
                if (lastOp.isRetain() && lastOp.getAttributes() == null) {
                    _delta.remove(_delta.size() - 1);
                } else {
                    break;
                }
            }
        }

        private void formatItem(Transaction transaction, Item item, ContentFormat format) {
            String key = format.getKey();
            Object value = format.getValue();
            if (adds(item)) {
                if (!deletes(item)) {
                    Object curVal = _currentAttributes.get(key);
                    if (!YText.equalAttrs(curVal, value)) {
                        if ("retain".equals(_action)) {
                            addOp();
                        }
                        if (YText.equalAttrs(value, _oldAttributes.get(key))) {
                            _attributes.remove(key);
                        } else {
                            _attributes.put(key, value);
                        }
                    } else if (value != null) {
                        item.delete(transaction);
                    }
                }
            } else if (deletes(item)) {
                _oldAttributes.put(key, value);
                Object curVal = _currentAttributes.get(key);
                if (!YText.equalAttrs(curVal, value)) {
                    if ("retain".equals(_action)) {
                        addOp();
                    }
                    _attributes.put(key, curVal);
                }
            } else if (!item.isDeleted()) {
                _oldAttributes.put(key, value);
                if (_attributes.containsKey(key)) {
                    Object attr = _attributes.get(key);
                    if (!YText.equalAttrs(attr, value)) {
                        if ("retain".equals(_action)) {
                            addOp();
                        }
                        if (value == null) {
                            _attributes.remove(key);
                        } else {
                            _attributes.put(key, value);
                        }
                    } else if (attr != null) {
                        // the contextless cleanup after the transaction removes it as well
                        item.delete(transaction);
                    }
                }
            }
            if (!item.isDeleted()) {
                if ("insert".equals(_action)) {
                    addOp();
                }
                YText.updateCurrentAttributes(_currentAttributes, format);
            }
        }
    }
}
