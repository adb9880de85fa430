package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.structs.Item;

import java.util.Comparator;
import java.util.List;

/**
 * Caches an item together with the list index where it starts, so index lookups can begin near the
 * target instead of at the head.
 */
public class ArraySearchMarker {
    /**
     * At most this many markers are kept per list. At the cap, the least recently used marker is
     * moved instead of adding a new one.
     */
    public static final int MAX_SEARCH_MARKER = 80;
    /**
     * Shared counter across all markers. A lower timestamp means less recently used.
     */
    public static int globalSearchMarkerTimestamp = 0;
    private Item _p;
    private int _index;
    private int _timestamp;

    public ArraySearchMarker() { }
    /**
     * Flags the item as marked. The no-argument constructor does not, and leaves the position
     * unset.
     */
    public ArraySearchMarker(Item p, int index) {
        p.setMarker(true);
        this._p = p;
        this._index = index;
        this._timestamp = globalSearchMarkerTimestamp++;
    }

    public Item getP() {
        return _p;
    }

    public void setP(Item _p) {
        this._p = _p;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int _index) {
        this._index = _index;
    }

    private static void refreshMarkerTimestamp(ArraySearchMarker marker) {
        marker._timestamp = globalSearchMarkerTimestamp++;
    }

    private static void overwriteMarker(ArraySearchMarker marker, Item p, int index) {
        // Clears the flag on the old item before moving the marker to the new one.
        marker._p.setMarker(false);
        marker._p = p;
        p.setMarker(true);
        marker._index = index;
        marker._timestamp = globalSearchMarkerTimestamp++;
    }


    private static ArraySearchMarker markPosition(List<ArraySearchMarker> searchMarker, Item p, int index) {
        if (searchMarker.size() >= MAX_SEARCH_MARKER) {
            // override oldest marker (we don't want to create more objects)
            ArraySearchMarker marker = searchMarker.stream().min(Comparator.comparingInt(a -> a._timestamp)).orElseThrow();
            overwriteMarker(marker, p, index);
            return marker;
        } else {
            // create new marker
            ArraySearchMarker pm = new ArraySearchMarker(p, index);
            searchMarker.add(pm);
            return pm;
        }
    }

    public static ArraySearchMarker findMarker(AbstractType yArray, int index) {
        // No marker is used for index 0, an empty list, or a type with markers turned off.
        if (yArray.getStart() == null || index == 0 || yArray.getSearchMarker() == null) {
            return null;
        }
        List<ArraySearchMarker> searchMarker = yArray.getSearchMarker();
        ArraySearchMarker marker = searchMarker.isEmpty() ? null : searchMarker.stream().min(Comparator.comparingInt(a -> Math.abs(index - a._index))).orElse(null);

        Item p = yArray.getStart();
        int pindex = 0;

        if  (marker != null) {
            p = marker._p;
            pindex = marker._index;
            refreshMarkerTimestamp(marker); // we used it, we might need to use it again
        }


        // right of pindex
        while (p.getRight() != null && pindex < index) {
            if (!p.isDeleted() && p.isCountable()) {
                if (index < pindex + p.length()) {
                    break;
                }
                pindex += p.length();
            }
            p = (Item) p.getRight();
        }

        // left of pindex
        while (p.getLeft() != null && pindex > index) {
            p = (Item) p.getLeft();
            if (!p.isDeleted() && p.isCountable()) {
                pindex -= p.length();
            }
        }

        // we want to make sure that p can't be merged with left, because that would screw up everything
        // iterate to left until p can't be merged with left
        while (p.getLeft() != null && p.getLeft().getId().getClient() == p.getId().getClient() && p.getLeft().getId().getClock() + p.getLeft().length() == p.getId().getClock()) {
            p = (Item) p.getLeft();
            if (!p.isDeleted() && p.isCountable()) {
                pindex -= p.length();
            }
        }

        // Moves the nearest marker when the new position is within length / 80 of it. For example,
        // with length 800, a shift of fewer than 10 reuses it. Otherwise a new marker is taken, or
        // the oldest one is moved.
        if (marker != null && Math.abs(marker._index - pindex) < ((AbstractType)p.getParent()).length() / MAX_SEARCH_MARKER) {
            // adjust existing marker
            overwriteMarker(marker, p, pindex);
            return marker;
        } else {
            // create new marker
            return markPosition(yArray.getSearchMarker(), p, pindex);
        }
    }

    /**
     * This is rather complex so this function is the only thing that should manipulate the markers.
     *
     * @param searchMarker
     * @param index
     * @param len If insertion, len is positive. If deletion, len is negative.
     */
    public static void updateMarkerChanges(List<ArraySearchMarker> searchMarker, int index, int len) {
        // Iterates backwards so that removing a marker does not skip the next one.
        for (int i = searchMarker.size() - 1; i >= 0; i--) {
            ArraySearchMarker m = searchMarker.get(i);
            if (len > 0) {
                // On insertion, a marker on a deleted or non-countable item is moved left to a
                // live countable item. If none exists, or another marker already holds that item,
                // the marker is dropped.
                Item p = m._p;
                p.setMarker(false);
                // move the marker to the previous undeleted countable position
                while (p != null && (p.isDeleted() || !p.isCountable())) {
                    p = (Item) p.getLeft();
                    if (p != null && !p.isDeleted() && p.isCountable()) {
                        m._index -= p.length();
                    }
                }
                // remove the marker if there is no such position or it is already marked
                if (p == null || p.getMarker()) {
                    searchMarker.remove(i);
                    continue;
                }
                m._p = p;
                p.setMarker(true);
            }
            // Markers after index shift by len, and on insertion so does a marker exactly at
            // index. Math.max keeps markers inside a deleted range at its start. For example,
            // deleting 3 at index 5 moves a marker at 6 to max(5, 3) = 5.
            if (index < m._index || (len > 0 && index == m._index)) {
                m._index = Math.max(index, m._index + len);
            }
        }
    }
}
