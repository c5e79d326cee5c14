/*
 * Ties a set of jar locations to a dedicated class loader and to an optional entry object. The
 * constructor fills the loaders map, keyed by package directory, from each jar found.
 * loadModuleClass and loadModuleResource look up that map and hand the work to ModuleClassLoader,
 * which defines the class or builds the URL. initModuleFunction instantiates a chosen class with
 * the given constructor arguments and stores it; run_module and close_module forward to it, while
 * run calls a static main instead. Entry points that execute module code swap the thread's context
 * class loader for the module loader and restore it in a finally block.
 */
package fad.module;

import fusion.collect.Maps;
import fusion.lang.Files;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Module implements ModuleFunction {

	private final File locations[];
	/**
	 * Maps a package directory such as "com/foo" to the loader of the jar that holds it; when two
	 * jars share a package, the one preloaded last wins, since put replaces the entry.
	 */
	protected final Map<String,ModuleLoader> loaders = Maps.makeMap();
	
	/**
	 * Name prefixes that ModuleClassLoader sends to its own delegate loader instead of the module
	 * jars; the set is public and mutable, so prefixes can be added after construction.
	 */
	public final Set<String> systemPackages = new HashSet<String>(); 
	private ModuleFunction moduleFunction;
	private ModuleClassLoader cl = new ModuleClassLoader(this);
	
	public Module(File... locations) throws IOException, InstantiationException, IllegalAccessException {
		this.locations = locations;
		systemPackages.add("sun.");
		systemPackages.add("com.sun.org.");
		systemPackages.add("java.");
		systemPackages.add("javax.swing");
		systemPackages.add("javax.xml");
		systemPackages.add("javax.management");
		systemPackages.add("org.w3c");
		systemPackages.add("org.xml");
		systemPackages.add("com.apple");
		systemPackages.add("fad.");
		// A directory location contributes each jar that Files.listFiles returns for it; a plain
		// file location is used only if its extension is jar, compared case-insensitively, and
		// class files get no loader.
		for( File docs : getLocations() ) {
			if( docs.isDirectory() && docs.exists()) {
				for( File f : Files.listFiles(docs, new String[]{"*.jar", "*.class"}) ) {
					final String e = Files.getExtension(f);
					if( "jar".equalsIgnoreCase(e) ) {
						new JarLoader(this, f).preload();
					}
				}				
			}
			else if ( docs.exists() )
			{
				String e = Files.getExtension(docs);
				if("jar".equalsIgnoreCase(e))
				{
					new JarLoader(this, docs).preload();
				}
			}
		}
	}

	/**
	 * Returns null for void.class and for any reference type.
	 */
	private Class getPrimitiveWrapper(Class primitiveType) {
		if (boolean.class.equals(primitiveType)) {
			return Boolean.class;
		} else if (float.class.equals(primitiveType)) {
			return Float.class;
		} else if (long.class.equals(primitiveType)) {
			return Long.class;
		} else if (int.class.equals(primitiveType)) {
			return Integer.class;
		} else if (short.class.equals(primitiveType)) {
			return Short.class;
		} else if (byte.class.equals(primitiveType)) {
			return Byte.class;
		} else if (double.class.equals(primitiveType)) {
			return Double.class;
		} else if (char.class.equals(primitiveType)) {
			return Character.class;
		} else {
			return null;
		}
	}

	/**
	 * Example: an int parameter accepts Integer and a Number parameter accepts Integer by
	 * widening, but a long parameter rejects Integer because only the exact wrapper matches.
	 */
	private final boolean isAssignmentCompatible(Class parameterType, Class methodArgumentType) {
		// Check for identity or widening reference conversion
		if (parameterType.isAssignableFrom(methodArgumentType)) {
			return true;
		}
		
		// A primitive parameter accepts an argument of its exact wrapper type
    	if (parameterType.isPrimitive()) {
    		Class resultType = getPrimitiveWrapper(parameterType);
    		
    		if(resultType != null)
    		{
    			return resultType.equals(methodArgumentType);
    		}
        }
	        
		return false;
	}
	
	
	/**
	 * Works in two stages: an exact public lookup with the argument classes, which fails when
	 * arguments are subclasses or boxed primitives, then a scan of declared constructors of the
	 * same arity in declaration order. A null parameterTypes stands for no arguments.
	 */
	private Constructor getMatchingAccessibleConstructor(Class clazz, Class[] parameterTypes) {
		
		// see if we can find the constructor directly
        try
        {
            Constructor ctor = parameterTypes==null?clazz.getConstructor():clazz.getConstructor(parameterTypes);
            if (ctor!=null)
            {
                return ctor;
            }
        }
        catch (NoSuchMethodException e)
        {
            // Swallow
        }
        // search through all constructors
        if (parameterTypes==null)
        {
            parameterTypes = new Class[0];
        }
        
        int paramSize = parameterTypes.length;
        Constructor[] ctors = clazz.getDeclaredConstructors();
        for (int i = 0, size = ctors.length; i < size ; i++) 
        {
            // compare parameters
            Class params[] = ctors[i].getParameterTypes();
            int paramLength = params.length;
            if (paramLength == paramSize)
            {
                boolean match = true;
                for (int n = 0 ; n < paramLength ; n++)
                {
                    // Arguments arrive boxed, so with arguments (5, "x") the classes are Integer
                    // and String, and a constructor (int, CharSequence) matches here though the
                    // exact lookup did not.
                    if (!isAssignmentCompatible(params[n], parameterTypes[n]))
                    {
                        match = false;
                        break;
                    }
                }
                
                if (match)
                {
                    // get accessible version of method
                    Constructor ctor = getAccessibleConstructor(ctors[i]);
                    if (ctor != null)
                    {
                        try
                        {
                            // A SecurityException still lets the constructor be returned, since it
                            // is already public in a public class.
                            ctor.setAccessible(true);
                        }
                        catch (SecurityException se)
                        {
                            // Swallow, if no access then it's not appropriate 
                        }
                        return ctor;
                    }
                }
                
            }
        }

        return null;
	}

	/**
	 * Accepts a constructor only when it and its declaring class are both public; anything else
	 * yields null, which makes the scan skip it.
	 */
	private Constructor getAccessibleConstructor(Constructor c) {
		 // Make sure we have a method to check
        if (c == null)
        {
            return null;
        }
       
        // If the constructor is public, test the class visibility
        if (Modifier.isPublic(c.getModifiers()))
        {
           if (Modifier.isPublic(c.getDeclaringClass().getModifiers()))
           {
              return c;
           }
           else
           {
              return null;
           }
       }
       
       return null;
	}
	
	
	/**
	 * A null className clears the stored entry object, so run_module then returns null and
	 * close_module does nothing.
	 */
	public void initModuleFunction(String className, Object... cArgs)
	{
		
		if(className!=null)
		{	
			
			ClassLoader ccl = Thread.currentThread().getContextClassLoader();
	
			try {
				Thread.currentThread().setContextClassLoader(getClassLoader());
				
				// The loaders map is tried first; when no jar owns the package, the class file is
				// fetched through the module class loader's resource lookup, which also covers the
				// system prefixes, and is defined from those bytes with a null code source
				// location.
				Class<?> pclass = loadModuleClass(className);
				if(pclass==null) //the class isn't found in the module jars, define it from the resource stream
				{
					String fileName = getFileNameOfClass(className);
					cl.getResource( fileName );
					
					ClassInfo info = ModuleLoader.load_class_info(null, cl.getResourceAsStream(fileName), null);
					pclass = cl.define_class(className, info);
				}
				
				// Each argument must be non-null, because its runtime class is what selects the
				// constructor.
				Class<?>params[] = new Class<?>[cArgs.length];
				for(int i=0;i<cArgs.length;i++)
				{
					params[i] = cArgs[i].getClass();
				}
				
				Constructor<?> c = getMatchingAccessibleConstructor(pclass, params);
				if(c==null)
				{
					throw new RuntimeException(new NoSuchMethodException("No public constructor of " + className + " matches the given arguments"));
				}
				
				try {
					// The instance must implement ModuleFunction or the cast throws
					// ClassCastException, which, unlike the reflective exceptions, is not wrapped.
					moduleFunction = (ModuleFunction)c.newInstance(cArgs);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			finally
			{
				Thread.currentThread().setContextClassLoader(ccl);
			}
		}
		else 
		{
			moduleFunction = null;
		}
	}

	
	public File[] getLocations() {
		return locations;
	}

	
	public ModuleClassLoader getClassLoader(){
		return cl;
	}

	
	/**
	 * Resources are routed by directory, e.g. "img/icon.png" to the jar registered under "img"; an
	 * unregistered directory gives null.
	 */
	public URL loadModuleResource(String resourceName) {
		String path = getPathForResource(resourceName);
		ModuleLoader loader = loaders.get(path);
		if( loader != null ) {
			return getClassLoader().loadModuleResource(resourceName, loader);
		}
		return null;
	}
	
	public Class<?> loadModuleClass(String className) {
		return loadModuleClass(className, false);
	}
	
	/**
	 * Returns null instead of throwing when no jar registered the package; run turns that into
	 * ClassNotFoundException.
	 */
	public Class<?> loadModuleClass(String className, boolean resolve) {
		String path = getPathForClass(className);
		ModuleLoader loader = loaders.get(path);
		if( loader != null ){
			return getClassLoader().loadModuleClass(className, loader, resolve);
		}
		return null;
	}

	
	protected final String getFileNameOfClass(String className) {
		return className.replace('.', '/') + ".class";
	}

	public void run(String className, String args[]) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		Class<?> pclass = loadModuleClass(className);
		if(pclass==null)
		{
			throw new ClassNotFoundException(className);
		}
		// getMethod finds only a public main(String[]), possibly inherited, so the static check
		// below is still needed.
		final Method mainMethod = pclass.getMethod("main", String[].class);
		if( !Modifier.isStatic(mainMethod.getModifiers())) {
			throw new NoSuchMethodException("Main method is not static for " + this);
		}
		
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(getClassLoader());
			// The array is wrapped in an Object[] so invoke passes it as the single argument
			// instead of spreading it as varargs.
			mainMethod.invoke( null, new Object[]{args} );
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(ccl);	
		}	
	}
	
	protected final String getPathForResource(String resourceName) {
		return getPathForResource(resourceName, false);
	}
	
	protected final String getPathForClass(String className) {
		return getPathForResource(className, true);
	}

	/**
	 * For classes, dots become slashes first, so "com.foo.Bar" maps to "com/foo"; resource names
	 * are taken as already slash-separated, and a name with no slash maps to "".
	 */
	private final String getPathForResource(String resourceName, boolean isClass) {
		String path = "";
		if( isClass ) resourceName = resourceName.replace('.', '/');
		int pos = resourceName.lastIndexOf((int)'/');
		if( pos > -1 ) {
			path = resourceName.substring( 0, pos );
		}
		return path;
	}

	
	/**
	 * Unlike calling run_module directly, this makes the entry object see the module loader as
	 * context class loader while it runs.
	 */
	public Object execute(Object args)
	{
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();

		try {
			Thread.currentThread().setContextClassLoader(getClassLoader());
			return run_module(args);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(ccl);
		}
	}
	
	@Override
	public Object run_module(Object args) 
	{
		if(moduleFunction!=null)
		return moduleFunction.run_module(args);
		
		return null;
	}

	@Override
	public void close_module(){
		if(moduleFunction!=null)
			moduleFunction.close_module();
	}

}
