/*
 * Class loader for one Module. Names starting with a systemPackages prefix go to the loader of
 * this class. Everything else goes to the module, which picks the jar loader by package and calls
 * back into loadModuleClass or loadModuleResource here to define the class or build the URL.
 */
package fad.module;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.SecureClassLoader;

public class ModuleClassLoader extends SecureClassLoader {
	
	private final Module module;
	
	/**
	 * The loader that loaded this class, used as the delegate for every system prefix.
	 */
	private static final ClassLoader systemLoader = ModuleClassLoader.class.getClassLoader();
	
    protected ModuleClassLoader(Module module) {
    	this.module = module;
    }


	public Module getModule() {
		return module;
	}

	
	@Override
	public URL getResource(String resourceName) {
		// Resource names are slash-separated, so each prefix is also tried with dots turned to
		// slashes, e.g. "java." as "java/".
		for( String s : getModule().systemPackages ) {
			 if( resourceName.startsWith(s) ) {
				return systemLoader.getResource(resourceName);
			 }
			if( resourceName.startsWith( s.replace('.', '/') ) ) {
				return systemLoader.getResource(resourceName);
			}
		}
		return module.loadModuleResource(resourceName);
	}
	
	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		for( String s : getModule().systemPackages ) {
			if( name.startsWith(s) ) {
				return systemLoader.loadClass(name);
			}
		}
		// Yields null rather than throwing when no jar owns the package.
		return module.loadModuleClass(name, resolve);
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return loadClass(name, false);
	}


	public URL loadModuleResource(String resourceName,	ModuleLoader loader) {
		return loader.loadResource(resourceName);
	}
	
	public Class<?> loadModuleClass(String className, ModuleLoader loader, boolean resolve) {
		Class<?> pclass = null;
		try {
			// Checking already defined classes first matters because defining the same name twice
			// in one loader throws LinkageError.
			pclass = findLoadedClass(className); //try reference found loaded classes on first step
			if( pclass == null ) {
				ClassInfo info = loader.loadClassInfo(className); //loading bytecode info of class
				
				if(info!=null) {
					
					try{
						// Any failure while defining is printed and swallowed, leaving null as the
						// result.
						pclass = super.defineClass(className, info.getData(), 0, info.getDataLength(), info.getCodeSource());
					}
					catch(Throwable t)
					{
							System.out.println("error define class "+className);
					}
				}
			}
			
			if( pclass != null && resolve ) {
				resolveClass(pclass); //resolving all referenced class in class file definition
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pclass;
	}
	

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append( "ModuleClassLoader of modules:" );
		for( File f : getModule().getLocations() ) {
			b.append(f.getAbsolutePath()).append( " " );
		}
		return b.toString();
	}

	/**
	 * Defines without the findLoadedClass check, so callers must pass only a name not yet defined
	 * here.
	 */
	public Class<?> define_class(String className, ClassInfo info)
	{
		return super.defineClass(className, info.getData(), 0, info.getDataLength(), info.getCodeSource());
	}
}
