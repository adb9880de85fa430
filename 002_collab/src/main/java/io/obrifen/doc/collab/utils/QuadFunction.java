package io.obrifen.doc.collab.utils;

/**
 * Represents a function that accepts four arguments and produces a result.
 *
 * @param <T> the type of the first operand to the function
 * @param <S> the type of the second operand to the function
 * @param <U> the type of the third operand to the function
 * @param <V> the type of the fourth operand to the function
 * @param <X> the type of the result of the function
 */
@FunctionalInterface
public interface QuadFunction<T, S, U, V, X> {

	/**
	 * Applies this function to the given arguments.
	 *
	 * @param t the first argument
	 * @param s the second argument
	 * @param u the third argument
	 * @param v the fourth argument
	 * @return the result of the function
	 */
	X apply(T t, S s, U u, V v);
}
