/*
 * Deploys dependencies listed one per line in the working directory's classpath file: each path,
 * relative to args[0], is copied into args[1] if a file, or has its jars copied into a same-named
 * subdirectory.
 */
package fad.util;

import fad.util.io.Files;

import java.io.File;

public class ClasspathDeploy
{
	public static void main(String[] args)
	{
		try
		{
			File root = new File(args[1]);
			File base = new File(args[0]);

			for (String dependency : Files.readLines(new File("classpath")))
			{
				File f = new File(base, dependency);
				if (f.isFile() && f.exists())
					Files.copyFileToDirectory(f, root, true); // preserve date
				else if (f.exists())
				{
					File dir = new File(root, dependency);
					dir.mkdirs();
					for (File jar : Files.listFiles(f, false, new String[] { "*.jar" }))
						Files.copy(jar, dir, true); // preserve date
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
