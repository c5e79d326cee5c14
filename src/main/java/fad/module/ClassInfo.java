package fad.module;

import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 * The byte code of a class with where it came from, ready for defineClass.
 */
public class ClassInfo
{
	private final byte[] data;
	private final ProtectionDomain protectionDomain;

	public ClassInfo(byte[] data, CodeSource codeSource)
	{
		this.data = data;
		this.protectionDomain = new ProtectionDomain(codeSource, null);
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDataLength()
	{
		return data.length;
	}

	/** The protection domain of the class's code source. */
	public ProtectionDomain getCodeSource()
	{
		return protectionDomain;
	}
}
