/*
 * Callback for extra transformation outputs: resolve gives a Result for an href against baseURI,
 * and close releases it.
 */
package fad.xml.dom;

import java.io.IOException;

import javax.xml.transform.Result;

public interface OutputResolver {

	Result resolve(String href, String baseURI) throws IOException;

	void close(Result result) throws IOException;

}
