package io.obrifen.doc.collab.lib0;

/**
 * Represents a function that accepts three arguments and produces a result.
 *
 * @param <T> the type of the first operand to the function
 * @param <S> the type of the second operand to the function
 * @param <U> the type of the third operand to the function
 * @param <R> the type of the result of the function
 */
@FunctionalInterface
public interface TriFunction<T, S, U, R> {

    /**
     * Applies this function to the given arguments.
     *
     * @param t the first argument
     * @param s the second argument
     * @param u the third argument
     * @return the result of the function
     */
    R apply(T t, S s, U u);
}
