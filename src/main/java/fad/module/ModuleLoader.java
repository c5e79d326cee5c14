/*
 * Base for sources of module classes and resources; subclasses register themselves in preload,
 * then supply resource URLs and class bytes, which load_class_info packs with a CodeSource.
 */
package fad.module;

import fad.util.io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;

public abstract class ModuleLoader {
	private final Module module; 
	
	ModuleLoader(Module module) {
		this.module = module;
	}
	
	public final Module getModule(){
		return module;
	}
	
	protected abstract URL loadResource(String resourceName);
	protected abstract ClassInfo loadClassInfo(String className) 
			throws IOException;

	public void preload() {} //do nothing
	
	/**
	 * A null URL and null signers, as initModuleFunction passes, give a CodeSource with no
	 * location.
	 */
	protected static ClassInfo load_class_info(URL referenceURL, InputStream is, CodeSigner[] signers) throws IOException
	{
		byte[] b = Streams.copyToByteArray(is);
		CodeSource codeSource = new CodeSource(referenceURL, signers);		
		return new ClassInfo(b, codeSource);
	}
}
