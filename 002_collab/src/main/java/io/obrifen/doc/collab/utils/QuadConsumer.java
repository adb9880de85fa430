package io.obrifen.doc.collab.utils;

/**
 * Represents an operation that accepts four operands and returns none.
 * @param <T> The type of the first operand to the function.
 * @param <S> The type of the second operand to the function.
 * @param <U> The type of the third operand to the function.
 * @param <V> The type of the fourth operand to the function.
 */
@FunctionalInterface
public interface QuadConsumer<T, S, U, V> {

	/**
	 * Perform operation on given arguments.
	 * @param t The first argument.
	 * @param s The second argument.
	 * @param u The third argument.
	 * @param v The fourth argument.
	 */
	void accept(T t, S s, U u, V v);
}
