/*
 * Base for NodeList entries: each node holds its own links, and null marks a list end.
 */
package io.obrifen.doc.collab.lib0;

public class ListNode<T extends ListNode<T>> {
    T next=null;
    T prev=null;
}
