/*
 * Command-line report of the running JVM. generate_info asks five Info sources in turn (memory,
 * system properties, JAXP factories, selected classpath files and class loader URLs) for a set of
 * key/value Tuples. print_properties appends each set as a titled block of aligned rows, and
 * leaves out any source whose properties() returns null. main prints the result to standard
 * output.
 */
package net.evvemex.ima;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Prüft die Zusammensetzung der Runtime (classpath, Java VM Version, Installation des SAX- und DOME Parsers)
 * 
 **/
public class Simple_sysinfo {

	private List<String> specific_files = new ArrayList<>();

	public static void main(String[] args) {
		Simple_sysinfo sysinfo = new Simple_sysinfo();
		System.out.println(sysinfo.generate_info());
	}

	public String generate_info() {
		StringBuffer buffer = new StringBuffer();
		print_properties(buffer, new Runtime());
		print_properties(buffer, new System_properties());
		print_properties(buffer, new XML_config());
		print_properties(buffer, new Specific_files(specific_files));
		print_properties(buffer, new Classpath_info());
		return buffer.toString();
	}

	private static void print_properties(StringBuffer buffer, Info info) {
		if (info.properties() != null) {
			buffer.append(info.getTitle()).append(String.format("%n"));
			for (Tuple<String> tuple : info.properties()) {
				// Each row is a 20-space indent, the key padded to 35 characters, "=", then the
				// value padded to 25; a blank line ends the block.
				buffer.append(String.format("%-20s %-35s %-1s %-25s %n", "", tuple.getKey(), "=", tuple.getValue()));
			}
			buffer.append(String.format("%n"));
		}
	}

	public interface Info {
		public Set<Tuple> properties();

		public String getTitle();
	}

	public static class Runtime implements Info {

		/**
		 * 1024 * 1024 = 1,048,576 bytes; integer division truncates, so 1,572,864 bytes shows as
		 * 1.
		 */
		public static int MEGA_BYTES = 1024 * 1024;

		public Set<Tuple> properties() {
			Set<Tuple> set = new TreeSet<>();
			java.lang.Runtime run_time = java.lang.Runtime.getRuntime();
			set.add(new Tuple<>("Total memory (MB)", Long.toString(run_time.totalMemory() / MEGA_BYTES)));
			set.add(new Tuple<>("Free memory (MB)", Long.toString(run_time.freeMemory() / MEGA_BYTES)));
			// Used memory is total minus free as read by two separate calls.
			set.add(new Tuple<>("Used memory (MB)", Long.toString((run_time.totalMemory() - run_time.freeMemory()) / MEGA_BYTES)));
			set.add(new Tuple<>("Max memory (MB)", Long.toString(run_time.maxMemory() / MEGA_BYTES)));
			return set;
		}

		public String getTitle() {
			return "Java Runtime";
		}
	}

	public static class System_properties implements Info {
		public Set<Tuple> properties() {
			Set<Tuple> set = new TreeSet<>();
			Properties props = System.getProperties();
			Enumeration<?> names = props.propertyNames();
			while (names.hasMoreElements()) {
				String key = (String) names.nextElement();
				String value = System.getProperty(key);
				set.add(new Tuple<>(key, value));
			}
			return set;
		}

		public String getTitle() {
			return "System properties";
		}

	}

	public static class XML_config implements Info {
		public Set<Tuple> properties() {
			Set<Tuple> set = new TreeSet<Tuple>();
			// Each row holds the toString of the factory instance the JAXP lookup returns at this
			// moment.
			set.add(new Tuple<>("SAXParserFactory", SAXParserFactory.newInstance().toString()));
			set.add(new Tuple<>("TransformerFactory", TransformerFactory.newInstance().toString()));
			set.add(new Tuple<>("DocumentBuilderFactory", DocumentBuilderFactory.newInstance().toString()));
			return set;
		}

		public String getTitle() {
			return "XML Parsers";
		}
	}

	/**
	 * compareTo checks the other object against this tuple's key. For two tuples these are never
	 * equal, so it returns 1 and a TreeSet places each new tuple after the existing ones. The sets
	 * therefore keep insertion order and keep rows with repeated keys, such as the empty keys from
	 * Classpath_info.
	 */
	public static class Tuple<T> implements Comparable {
		public final T key;
		public final T value;

		public Tuple(T key, T value) {
			super();
			this.key = key;
			this.value = value;
		}

		public int compareTo(Object other) {
			return other.equals(key) ? 0 : 1;
		}

		public T getKey() {
			return key;
		}

		public T getValue() {
			return value;
		}

	}

	public static class Specific_files implements Info {
		private List<String> specificFiles;

		public Specific_files(List<String> specificFiles) {
			this.specificFiles = specificFiles;
		}

		public Set<Tuple> properties() {
			Set<Tuple> set = new TreeSet<Tuple>();
			for (String file : specificFiles) {
				if (file != null) {
					// The leading "/" makes the lookup absolute from the classpath root rather
					// than relative to this class's package; null entries are skipped.
					URL resource = getClass().getResource("/" + file);
					if (resource != null) {
						set.add(new Tuple<String>(file + " location", resource.toString()));
					} else {
						set.add(new Tuple<>(file + " location", "not found in classpath."));
					}
				}
			}
			return set;
		}

		public String getTitle() {
			return "Specific files";
		}
	}

	/**
	 * Lists this class's own loader first, then each parent up to the bootstrap loader. If no loader
	 * contributes a row, the entries of java.class.path are listed instead.
	 */
	public static class Classpath_info implements Info {

		public Set<Tuple> properties() {
			Set<Tuple> set = new TreeSet<>();
			ClassLoader loader = getClass().getClassLoader();
			addClassLoader(set, loader);
			// Walks from the loader of this class up through its parents; the bootstrap loader
			// appears as null, which ends the loop.
			ClassLoader parent = loader.getParent();
			while (parent != null) {
				addClassLoader(set, parent);
				parent = parent.getParent();
			}
			if (set.isEmpty()) {
				int count = 0;
				// Splits on File.pathSeparator: "a.jar:b.jar" on Unix gives ("java.class.path",
				// a.jar) then ("", b.jar), and an unset property yields one row with an empty
				// value.
				for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
					set.add(new Tuple<>(count++ == 0 ? "java.class.path" : "", entry));
				}
			}
			return set;
		}

		public String getTitle() {
			return "Class path (top -> down priority)";
		}

		/**
		 * Adds the URLs of the given class loader, the first one keyed by the loader's class name.
		 */
		private void addClassLoader(Set<Tuple> set, ClassLoader loader) {
			// Only URLClassLoader instances can list their URLs; any other loader adds no rows.
			if (loader instanceof URLClassLoader) {
				URL[] urls = ((URLClassLoader) loader).getURLs();
				int count = 0;
				for (URL url : urls) {
					String key = "";
					// Only the loader's first URL carries the loader's simple class name as key,
					// which marks where that loader's block starts in the listing.
					if (count++ == 0) {
						key = loader.getClass().getSimpleName();
					}
					set.add(new Tuple<>(key, url.toString()));
				}
			}
		}

	}
}
