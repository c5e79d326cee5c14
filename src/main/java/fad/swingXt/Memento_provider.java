/*
 * Contract for obtaining a memento and saving it back.
 */
package fad.swingXt;

import java.io.IOException;

public interface Memento_provider {
    Memento memento();
    void persist_memento() throws IOException;
}
