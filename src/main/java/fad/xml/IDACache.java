/*
 * Keeps parsed XML in one shared static cache keyed by absolute path, where a "_tiny" suffix marks
 * the form built for transformation and no suffix marks the plain Document form. getDataByFilename
 * parses a file on a miss or when the file is newer than its entry. The lookup and remove methods
 * try the suffixed key before the plain one. The cache is created lazily by getDataCache, and
 * methods that read the field directly depend on that having happened. A separate small LRU cache
 * serves task results.
 */
package fad.xml;

import fad.app.impl.Configuration;
import fad.oldcache.Cache;
import fad.oldcache.CacheElement;
import fad.oldcache.Caches;
import fad.util.Assert;
import fad.util.Stopwatch;
import fad.util.SystemUtil;
import fad.util.io.Streams;
import fad.xml.dom.Document;
import fad.xml.dom.Node;
import fad.xml.dom.XSL_transformer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.xml.transform.stream.StreamSource;

import net.evvemex.crypt.CryptUtils;

import ixrerix.Xml_input_stream;

/**
 *  IDACache - caches the data for ida objects. there are two sets of xml objects: one uses the default document builder
 *  and the second one builds the document as tiny tree instead. the default document builder is usually used for "normal"
 *  java processing such as crud. the tiny tree version should be used for expensive xpath and or xsl processing
 *  only cache read only data
 */
@Deprecated
public class IDACache {



    /** the cache holding both the tiny tree and the regular dom documents **/
    private static Cache dataCache;

    /**
     * Name under which the data cache registers with Caches.
     */
    public static final String DATA_CACHE_KEY= "ida_data_cache";


    /**
     * When both forms are cached the transformation form wins, because the tiny key is checked
     * first; null means neither key has an entry.
     */
    public static Object getDataByName(String cacheKey) {
        Cache dataCache = getDataCache();

        // we try the name with the tiny tree key first
        final String key = createKey(cacheKey, true);
        final CacheElement element_tiny = dataCache.get(key);

        if(null != element_tiny) {
           return element_tiny.getValue();
        }


        // we try the name with the regular dom tree key
        final String key_regular_dom = createKey(cacheKey, false);
        final CacheElement element_regular = dataCache.get(key_regular_dom);
        if(null != element_regular) {
            return element_regular.getValue();
        }

        // we found no match
        return null;

    }

    /**
     * Calling getDataCache first also makes the later direct read of the field non-null.
     */
    public static boolean contains(File file) {

        String key = createKey(file.getAbsolutePath(), true);

        CacheElement element = getDataCache().get(key);
        if(element == null) {
            key = createKey(file.getAbsolutePath(), false);

            element = dataCache.get(key);
        }
        return (element!=null);

    }

    /** remove a document from the cache **/
    public static boolean remove(File file) {
        // Only one entry goes: if both forms are cached the tiny one is removed and the plain one
        // stays. Any exception, including the cache not existing yet, gives false.
        try {

            String key = createKey(file.getAbsolutePath(), true);

            CacheElement element = dataCache.get(key);
            if(element == null) {
                key = createKey(file.getAbsolutePath(), false);
                element = dataCache.get(key);
            }

            if(element == null) return false;

            dataCache.remove(key);

            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Same lookup as remove(File); the name is resolved to an absolute path inside createKey.
     */
    public static boolean remove(String filename)  {
        try {
            String key = createKey(filename, true);
            CacheElement element = dataCache.get(key);
            if (element == null) {
                key = createKey(filename, false);
                element = dataCache.get(key);
            }

            if (element == null) return false;

            dataCache.remove(key);

            return true;
        }catch(Exception e) {
            return false;
        }
    }


    public static Cache getDataCache() {
        // Created on first use with capacity 200; every later call returns the same instance.
        if(dataCache == null) {
            dataCache = Caches.addCache(DATA_CACHE_KEY, 200);
        }
        return dataCache;

    }



    /**
     * Returns the shared 20-entry LRU cache named "iil_result_cache", creating it if Caches does
     * not have it yet.
     */
    public static Cache getTaskResultCache(Object task) {
        String key = "iil_result_cache";
        Cache resultCache = Caches.getCache(key, false);
        if(resultCache == null) {
            resultCache = Caches.addCache(key, 20, Cache.CacheType.LRU_CACHE);
        }
        return resultCache;
    }


    /**
     * Always stored under the tiny key, so getDataByName finds this value ahead of any plain entry
     * with the same name.
     */
    public static void put(String key, Object value) {

        String ck = createKey(key, true);

        getDataCache().put(ck, value);
    }

    /** adds the document of the given node to the cache **/
    public static void put(File f,  Node node) {

        // The key suffix follows the document's read-only flag, so a read-only document goes into
        // the transformation slot.
        Document document = node.getDocument();

        String ck = createKey(f.getAbsolutePath(), document.isReadOnly());

        getDataCache().put(ck, document);
    }



    /**
     * Defaults to an unencrypted file parsed for transformation.
     */
    public static Object getDataByFilename(String filename) throws IOException  {
        return getDataByFilename(filename, false, true);
    }


    /**
     * Resolving to an absolute path lets relative and absolute spellings share one entry; e.g.
     * "a.xml" with readable true in directory /w gives "/w/a.xml_tiny". A null name is logged and
     * turns into the text "null" plus the suffix.
     */
    public static String createKey(String filename, boolean readable) {

        try {
            File f = new File(filename);
            filename = f.getAbsolutePath();
        } catch (Exception e) {
            Assert.debug("IDACache - invalid caching key: " + filename);
        }

        return filename + (readable ? "_tiny" : "");

    }




    /**
     * Returns the cached object, parsing only on a miss or when the file's modification time is
     * later than the entry's creation time. Parse errors are logged and leave the old cached
     * value, or null, as the result.
     */
    public static Object getDataByFilename(String filename, boolean isEncrypted, final boolean forTransformation) throws IOException {

        final Stopwatch sw = Stopwatch.emplace_started();

        try {

            Cache data_cache = IDACache.getDataCache();

            File file = new File(filename);


            InputStream is = null;

            // Relative names are opened through Configuration straight away, even on a cache hit;
            // absolute files are opened from disk only when a reload is needed.
            if (!file.isAbsolute()) {
                is = Configuration.getInputStream(file);
            }

            final String key = createKey(filename, forTransformation);


            CacheElement ce = data_cache.get(key);
            Object result = (ce != null) ? ce.getValue() : null;


            try {
                // reload when the file changed since it was cached or nothing is cached yet
                if ((ce != null && file.lastModified() > ce.getCreationTime()) || (result == null)) {

                    is = (is == null) ? new FileInputStream(file) : is;

                    // A decryption failure returns null even when an older entry is cached; the
                    // finally block still closes the stream.
                    if (isEncrypted) {
                        final String encryptedData = Streams.toString(is);
                        byte[] decryptedData;

                        try {
                            decryptedData = CryptUtils.decryptCompressedAES(encryptedData);
                        } catch(Throwable e) {
                            Assert.debug("decrypting %s failed", filename);
                            Assert.debug(e);
                            return null;
                        }
                        is = new ByteArrayInputStream(decryptedData);
                    }


                    // The charset detected by Xml_input_stream decodes the bytes, and assigning
                    // the wrapper to is makes the finally block close it.
                    final Xml_input_stream xis = new Xml_input_stream(is);
                    is = xis;

                    final Charset c = xis.encoding();

                    final InputStreamReader isr = new InputStreamReader(xis, c);


                    if (forTransformation) {

                        final StreamSource ss = new StreamSource(isr);
                        // The file as system id gives the tiny tree a base location for resolving
                        // relative references.
                        ss.setSystemId(file);

                        result = XSL_transformer.getSaxonAccessor().tiny_tree_for(ss);

                    } else {
                        result = new Document(isr);
                    }

                    // Replaces any stale entry, so its creation time becomes the new reference for
                    // the next freshness check.
                    data_cache.put(key, result);

                }


            } catch (FileNotFoundException e) {
                // A missing file reaches the caller; every other failure is only logged and the
                // current result is returned.
                throw e;
            } catch (Exception e) {
                Assert.debug(e);
            } finally {
                Streams.close(is);
            }


            return result;

        } finally {


            // Runs on every exit, including the early null return and thrown exceptions, and logs
            // only calls the stopwatch marks slow.
            if(sw.is_slow()) {

                SystemUtil.logger.warning(String.format("IDACache::getDataByFilename(%s):  ", filename) + sw);

            }

        }

    }

}
