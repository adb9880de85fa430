package io.obrifen.doc.api;

/**
 * Represents a visitor for traversing and operating on {@link DocumentNode}s. This interface can be
 * used to perform operations while visiting each {@link DocumentNode}.
 *
 * @param <R> the return type of the visitor's methods
 */
public interface DocumentNodeVisitor<R> {
  /**
   * Called when visiting a {@link DocumentNode}.
   * @param node The node being visited.
   * @return the result of visiting {@code node}
   */
  public R visit(DocumentNode node);
}
