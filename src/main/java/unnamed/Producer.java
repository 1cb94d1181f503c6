/*
 * A task body that returns its result or throws any exception.
 */
package unnamed;

public interface Producer {
    Object produce() throws Exception;
}
