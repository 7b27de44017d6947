/*
 * Callback taking any number of arguments of one type.
 */
package calvalix.wallet.util;

public interface RunnableWithParams<T> {
    void run(T... t);
}
