/*
 * Wraps one transformation as a Callable for an executor: call() passes the stored source and
 * result type to transform_in_background on the stored transformer and returns its result.
 */
package fad.xml.dom;

import java.util.concurrent.Callable;

public class XSL_transformer_worker<R, S> implements Callable<R> {

    protected final XSL_transformer xsl_transformer;
    private final S source;
    private final Class<R> result_type;

    public XSL_transformer_worker(XSL_transformer xsl_transformer, S source, Class<R> result_type) {
        this.xsl_transformer = xsl_transformer;
        this.source = source;
        this.result_type = result_type;
    }

    @Override
    public R call() throws Exception {
        return this.xsl_transformer.transform_in_background(source, result_type);
    }
}
