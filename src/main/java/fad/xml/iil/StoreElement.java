package fad.xml.iil;

import fad.lang.Types;
import fad.markup.Mapper;
import fad.markup.Processor;
import fad.util.Assert;
import fad.xml.IDACache;
import fad.xml.dom.Element;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import managed_data.File_line;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;

import ixrerix.XML_element;
import ixrerix.XmlDocument;

/**
 * <code>StoreElement</code> is a 'ill:store' element that allows to save its
 * content to the file system, a task result cache, the document store, a
 * timemachine or a temporary file. The different modes of operation are
 * switched through the scheme component of the 'uri' attribute value. The
 * 'file' scheme will interpret it as a file uri and save the content into this
 * file. The 'timemachine' scheme will take the stored content into a
 * timemachine that is specified in the scheme specific part.
 */
public class StoreElement extends InstructionElement {

	public StoreElement (final XML_element _node, final Mapper _map,
			final Processor _p) {
		super(_node, _map, _p);
	}

	/**
	 * Nothing to prepare, the element itself is the instance.
	 */
	public Object instantiate() {
		return this;
	}

	/**
	 * Get the uri attribute.
	 *
	 * @return the uri attribute value as an URI
	 */
	private URI getURI() throws URISyntaxException {
		final String _str = attr_val("uri");
		return new URI(fad.util.StringUtil.fixURI(_str));
	}

	/**
	 * Store the content into the file denoted by the uri.
	 *
	 * @param _uri the file uri
	 * @param _res the content to be stored
	 * @throws IOException a file handling exception occurred
	 */
	protected Object storeFile (final URI _uri, final Object _res) throws IOException {
		final File _f = new File(_uri);
		_f.getParentFile().mkdirs();
		final String _s = (String) convert(_res, String.class);
		// An empty string writes nothing and leaves any existing file untouched.
		if (_s.length() > 0) {
			fad.util.io.Files.writeFile(_f, _s);
		}
		// Node results are also kept in IDACache under the file.
		if (_res instanceof fad.xml.dom.Node) {
			IDACache.put(_f, (fad.xml.dom.Node) _res);
		}
		return _s;
	}

	protected Object storeCache (final URI _uri, final Object _res,
			final XmlDocument _doc) throws Exception {
		final Object _obj = convert(_res, getDestinationType());
		final String _path = _uri.getSchemeSpecificPart();
		final fad.oldcache.Cache _cache = IDACache.getTaskResultCache(_doc);
		final String _j = _doc.attr_val("id");
		// The cache key is the document id, "-" and the scheme-specific part: id "d1" with uri
		// "cache:result" gives "d1-result".
		_cache.put(fusion.lang.Strings.join(new String[] {_j, "-", _path}),
				_obj);
		return _obj;
	}

	protected Object storeDB (final URI _uri, final Object _res) throws Exception {
		final Managed_document_id _doc_id = Managed_document_id.get(_uri
				.getSchemeSpecificPart());
		// Only string content is stored; anything else yields null.
		if (_res instanceof String) {
			final Managed_context _ctx = Managed_context.getDefaultContext();
			_ctx.getDefaultPersistentStore().store(
					Managed_document.create(new StringReader(_res.toString())),
					File_line.file_line("StoreElement"));
			// After storing, a document already registered under the id is refreshed.
			final Managed_document _doc = _ctx.registered(_doc_id);
			if (_doc != null) {
				_doc.refresh();
			}
			return _res;
		}
		return null;
	}

	/**
	 * Store the content into a timemachine.
	 *
	 * @param _uri the uri whose scheme specific part contains the directory
	 *             and designator part, separated by ':'.
	 * @param _res the content to be stored
	 * @throws IOException a file handling exception occurred
	 */
	protected Object storeTimeMachine (final URI _uri, final Object _res) throws IOException {
		if (_res instanceof String) {
			final String _ssp = _uri.getSchemeSpecificPart();
			// The scheme-specific part must hold directory and designator separated by ':'.
			// "reports:daily" gives directory "reports" and designator "daily"; further parts are
			// ignored.
			final String[] _dir_designator = _ssp.split(":");
			final String _dir = _dir_designator[0];
			final String _designator = _dir_designator[1];
			final String _enc = attr_val("encode");
			// Without base64 encoding the string is converted with the platform default charset.
			byte[] _bs = _res.toString().getBytes();
			if ("base64".equalsIgnoreCase(_enc)) {
				_bs = fad.util.StringUtil.base64_decode(_res.toString());
			}
			// A null decode result skips the check-in, yet "<OK/>" is still returned.
			if (_bs != null) {
				fad.timemachine.INTimeMachine.getInstance().checkIn(
						new java.io.ByteArrayInputStream(_bs), _dir,
						_designator);
			}
			return "<OK/>";
		}
		return null;
	}

	protected Object storeTmpFile (final URI _uri, final Object _res) throws IOException {
		if (_res instanceof String) {
			final String _enc = attr_val("encode");
			byte[] _bs = _res.toString().getBytes();
			if ("base64".equalsIgnoreCase(_enc)) {
				_bs = fad.util.StringUtil.base64_decode(_res.toString());
			}
			final File _tmp = fad.util.io.Files.createTempFile("ima", _uri
					.getSchemeSpecificPart());
			if (_bs != null) {
				fad.util.io.Files.writeFile(_tmp, _bs);
			}

			// Opening is off unless 'open' is true; the file is then opened from a SwingTask.
			if (Types.bool(attr_val("open"), false)) {
				new fusion.SwingTask() {

					@Override
					protected boolean start () {
						fad.app.impl.Application.getInstance().open(_tmp.toURI());
						return true;
					}
				}.exec();
			}

			// The temp file uri is returned XML-escaped inside a res element.
			return "<res>"
					+ fad.lang.Entities.XML.escape(_tmp.toURI()
							.toASCIIString()) + "</res>";
		}
		return null;
	}

	/**
	 * Store the passed in result, or the element's own content if there is
	 * none, to the target selected by the scheme of the 'uri' attribute.
	 *
	 * @param _context an instance of the current instruction element.
	 * @param _res the result forwarded by previously executed activities.
	 * @param _p context document is provided for XML processing context
	 * @return the result of the store operation, or null if the scheme is
	 *         unknown or an error occurred.
	 */
	protected Object doExecute (final InstructionElement _context,
			final Object _res, final XmlDocument _p) {
		Object _res_p = _res;
		// Without a forwarded result the element's own content is used: its text for String source
		// type, otherwise its first child serialized.
		if (_res_p == null) {
			if (getSourceType() == String.class) {
				_res_p = node().xpath_text("text()");
			} else {
				final Element _cn = new Element((XML_element) node().child_nodes().get(0));
				if (_cn != null) {
					final String _s = _cn.toXml();
					_res_p = _s.replaceAll("xmlns:ill=\\\"[^\"]*\\\"", "");
				}
			}
		}
		try {
			final URI _uri = getURI();
			final String _scheme = _uri.getScheme();
			// Schemes are matched by prefix in this order, so e.g. "filex" goes to storeFile. A
			// uri without a scheme makes getScheme null and ends in the catch, giving null.
			if (_scheme.startsWith("file")) {
				return storeFile(_uri, _res_p);
			} else if (_scheme.startsWith("cache")) {
				return storeCache(_uri, _res_p, _p);
			} else if (_scheme.startsWith("db")) {
				return storeDB(_uri, _res_p);
			} else if (_scheme.startsWith("timemachine")) {
				return storeTimeMachine(_uri, _res_p);
			} else if (_scheme.startsWith("tmpfile")) {
				return storeTmpFile(_uri, _res_p);
			}
		} catch (final Exception _ex) {
			Assert.debug(_ex);
		}
		return null;
	}

}
