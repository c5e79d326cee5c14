package managed_data;

import fad.util.BeanUtil;
import fad.xml.dom.XSL_uri_resolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The URI resolver of the stylesheets that transform managed documents. It knows the document
 * (or XML) it resolves for, and hands each URI whose scheme is registered (addResolver, e.g.
 * "ima:get-items,id=4") to a new instance of the registered resolver class for that document; the
 * rest (arg:, file:, relative paths) it resolves itself. Resolver methods read the parts of the
 * URI through getParameter.
 */
public class Managed_xsl_uri_resolver extends XSL_uri_resolver
{
	private static final Map<String, Class<? extends XSL_uri_resolver>> resolvers = new ConcurrentHashMap<>();
	private static volatile Class<? extends Managed_xsl_uri_resolver> default_resolver = Managed_xsl_uri_resolver.class;

	/// the document, ui document or XML the stylesheet runs on (may be null)
	private final Object context;

	public Managed_xsl_uri_resolver()
	{
		this(null);
	}

	public Managed_xsl_uri_resolver(Object context)
	{
		super();
		this.context = context;
	}

	/// registers the resolver class for URIs of the given scheme
	public static void addResolver(String scheme, Class<? extends XSL_uri_resolver> resolver_class)
	{
		resolvers.put(scheme, resolver_class);
	}

	public static Class<? extends Managed_xsl_uri_resolver> getDefaultResolver()
	{
		return default_resolver;
	}

	public static void setDefaultResolver(Class<? extends Managed_xsl_uri_resolver> resolver_class)
	{
		default_resolver = resolver_class;
	}

	/// a resolver of the default class without a document
	public static Managed_xsl_uri_resolver createDefaultResolver()
	{
		return BeanUtil.instantiate(getDefaultResolver());
	}

	/// a resolver of the default class for the given document, XML or stylesheet path
	public static Managed_xsl_uri_resolver createDefaultResolver(Object context)
	{
		return context == null ? createDefaultResolver() : BeanUtil.instantiate(getDefaultResolver(), context);
	}

	@Override
	protected Object resolveImpl(String href, String parent_ref)
	{
		String scheme = namespace(href.trim());
		Class<? extends XSL_uri_resolver> resolver_class = scheme != null ? resolvers.get(scheme) : null;
		if ( resolver_class == null || resolver_class == getClass() )
			return super.resolveImpl(href, parent_ref);
		try
		{
			XSL_uri_resolver resolver = context != null ? BeanUtil.instantiate(resolver_class, context)
				: BeanUtil.instantiate(resolver_class);
			resolver.href(href.trim());
			return resolver.handle(names(href.trim()), parent_ref);
		}
		catch ( RuntimeException e )
		{
			throw e;
		}
		catch ( Exception e )
		{
			throw new RuntimeException(e);
		}
	}

	/// a part of the URI being resolved: name=value gives value, a bare name gives ""
	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	/// what the resolver was made for: a document, a ui document or XML
	public Object getManagedDocument()
	{
		return context;
	}

	public Object getTarget()
	{
		return context;
	}

	/// the managed document behind the context, or null
	public Managed_document getMNDocument()
	{
		if ( context instanceof Managed_document )
			return (Managed_document)context;
		if ( context instanceof Abstract_document )
			return ((Abstract_document)context).model_document();
		return null;
	}
}
