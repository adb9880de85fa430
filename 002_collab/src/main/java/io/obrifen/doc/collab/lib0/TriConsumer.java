package io.obrifen.doc.collab.lib0;

/**
 * Represents an operation that accepts three operands and returns none.
 * @param <T> The type of the first operand.
 * @param <S> The type of the second operand.
 * @param <U> The type of the third operand.
 */
@FunctionalInterface
public interface TriConsumer<T, S, U> {

    /**
     * Perform operation on given arguments.
     * @param t The first argument.
     * @param s The second argument.
     * @param u The third argument.
     */
    void accept(T t, S s, U u);
}
