/*
 * Base for primitive-backed collections whose emptiness is judged by capacity alone.
 */
package galteza.collection.primitives;

public abstract class AbstractPrimitiveCollection {

    public abstract int capacity();

    public boolean isEmpty() {
        return capacity() == 0;
    }

}
