/*
 * Holds resolved Sources by href in two sorted concurrent maps, a static one shared by every
 * instance and one per instance; get_by_href checks the shared map first, so a global entry hides
 * a local one with the same href.
 */
package fad.xml.dom;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.xml.transform.Source;

public class XSL_uri_resolver_cache {
    
    public enum Resolver_cache_type {
        GLOBAL, LOCAL
    }
    private final Map<String, Source> cache = new ConcurrentSkipListMap<String, Source>();
    private static Map<String, Source> global_cache = new ConcurrentSkipListMap<String, Source>();

    protected void cache(String key, Source value, Resolver_cache_type type_) {
        // Null values are skipped, since ConcurrentSkipListMap rejects them.
        if (value == null) {
            return;
        }
        switch (type_) {
            case GLOBAL:
                global_cache.put(key, value);
                break;
            case LOCAL:
                cache.put(key, value);
                break;
        }
    }

    protected Source get_by_href(String href) {
        Source result;
        result = global_cache.get(href);
        if (result != null) {
            return result;
        }
        return cache.get(href);
    }
}
