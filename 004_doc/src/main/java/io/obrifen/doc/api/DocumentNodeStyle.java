package io.obrifen.doc.api;

/**
 * The style of a {@link DocumentNode}: an immutable value object that the node holds and
 * replaces as a whole when the style changes.
 */
public interface DocumentNodeStyle {
}
