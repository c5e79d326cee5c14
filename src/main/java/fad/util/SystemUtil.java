package fad.util;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import fad.app.impl.Application;
import fad.app.impl.Application_version;
import fad.lang.Types;
import fad.swingXt.graphics.Graphics;
import fad.util.io.Streams;

import fusion.lang.Files;
import fusion.lang.Strings;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;

import net.sf.saxon.TransformerFactoryImpl;

import ixrerix.Xml;

@SuppressWarnings("unused")
public
class SystemUtil {

	/* Determines if we are running inside a debug/developers environment. */
	public static boolean   IDE_MODE      = true;
	public static boolean   SERVER_MODE   = false;
	/**
	 * This has to stay declared above the static block. Initializers run in textual order, and the
	 * static block configures this logger, so moving it below the block would leave it null there.
	 */
	public static Logger    logger        =
	  LogManager.getLogManager()
	            .getLogger("global");

	static {
		// This must be set before the SimpleFormatter below is created, because the formatter
		// reads the format when it is constructed. The arguments are %1 date/time, %2 source
		// (class and method), %4 level, %5 message and %6 thrown exception. For example:
		// "2024-01-31 12:00:00.000 WARNING [fad.X run] message".
		System.setProperty("java.util.logging.SimpleFormatter.format",
		                   // Date and Time
		                   "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL " +
		                   // Log-Level & [Method]
		                   "%4$-7s [%2$s] " +
		                   // Message
		                   "%5$s " +
		                   // Exception
		                   "%6$s%n");
		final var formatter = new SimpleFormatter();
		final ConsoleHandler handler = new JAnsiColor_console_handler();
		handler.setFormatter(formatter);

		// Without this, records would also reach the root logger's console handler and be printed
		// twice.
		logger.setUseParentHandlers(false);

		// A "debug-mode" file or directory in the working directory switches logging to INFO;
		// otherwise only WARNING and above is shown.
		if ( isDebugMode() ) {
			logger.setLevel(Level.INFO);
		}
		else {
			logger.setLevel(Level.WARNING);
		}

		logger.addHandler(handler);

		// The initializer's true is always replaced here. IDE mode is on only if "debug-mode/ide"
		// exists relative to the working directory.
		IDE_MODE = isDebugMode("ide");
		// Makes ImageIO buffer streams in memory instead of creating temporary cache files on
		// disk.
		ImageIO.setUseCache(false);

		final var OS_NAME    = System.getProperty("os.name")
		                             .toLowerCase();
		final var OS_VERSION = System.getProperty("os.version");

		isPPC = System.getProperty("os.arch")
		              .toLowerCase()
		              .equals("ppc");

		// Both "darwin" and "mac os x" count as Mac, but only "mac os x" also makes osIsUnix true.
		osIsMacOsX     = "mac os x".equals(OS_NAME) || "darwin".equals(OS_NAME);
		// Windows in general is a substring match. The version flags below need the exact name, so
		// "windows 8" and "windows 8.1" never both hold.
		osIsWindows    = OS_NAME.indexOf("windows") != -1;
		osIsWindows11  = "windows 11".equals(OS_NAME);
		osIsWindows10  = "windows 10".equals(OS_NAME);
		osIsWindows8_1 = "windows 8.1".equals(OS_NAME);
		osIsWindows8   = "windows 8".equals(OS_NAME);
		osIsWindows7   = "windows 7".equals(OS_NAME);
		osIsWindowsVista        = "windows vista".equals(OS_NAME);
		osIsWindowsXP           = "windows xp".equals(OS_NAME);
		osIsWindowsME           = "windows me".equals(OS_NAME);
		osIsWindows98           = "windows 98".equals(OS_NAME);
		osIsWindows95           = "windows 95".equals(OS_NAME);
		osIsWindows2000         = "windows 2000".equals(OS_NAME);
		osIsWindows2003         = "windows 2003".equals(OS_NAME);
		// Substring match, so "mac os x" is Unix as well. Callers that test is_unix() before
		// is_mac() will take the Unix path on a Mac.
		osIsUnix                = OS_NAME.indexOf("linux") != -1 ||
		                          OS_NAME.indexOf("sun os") != -1 ||
		                          OS_NAME.indexOf("sunos") != -1 ||
		                          OS_NAME.indexOf("solaris") != -1 ||
		                          OS_NAME.indexOf("mpe/ix") != -1 ||
		                          OS_NAME.indexOf("freebsd") != -1 ||
		                          OS_NAME.indexOf("irix") != -1 ||
		                          OS_NAME.indexOf("digital unix") != -1 ||
		                          OS_NAME.indexOf("unix") != -1 ||
		                          OS_NAME.indexOf("mac os x") != -1;

		if ( is_mac() ) {
			// Example "10.x.xxxxx" (OS_VERSION String)
			final var dotIndex = OS_VERSION.indexOf('.', OS_VERSION.indexOf('.') + 1);
			var os_version = OS_VERSION;
			if ( dotIndex != -1 ) {
				os_version = OS_VERSION.substring(0, dotIndex);
			}

			if ( os_version.equals("12.0") ) {
				os_is_monterey = true;
				os_is_ventura  = false;
				os_is_sonoma   = false;
			}
			else if ( os_version.equals("13.0") ) {
				os_is_monterey = false;
				os_is_ventura  = true;
				os_is_sonoma   = false;
			}
			else if ( os_version.equals("14.0") ) {
				os_is_monterey = false;
				os_is_ventura  = false;
				os_is_sonoma   = true;
			}
			else {
				os_is_monterey = false;
				os_is_ventura  = false;
				os_is_sonoma   = false;
			}
		}
		else {
			os_is_monterey = false;
			os_is_ventura  = false;
			os_is_sonoma   = false;
		}

		osIsPosix = OS_NAME.indexOf("hp-ux") != -1 ||
		            OS_NAME.indexOf("aix") != -1;

	}

	// OS Types ================================================================================================== OS Types

	private static final boolean osIsMacOsX;
	private static final boolean osIsWindows;
	private static final boolean osIsWindows11;
	private static final boolean osIsWindows10;
	private static final boolean osIsWindows8_1;
	private static final boolean osIsWindows8;
	private static final boolean osIsWindows7;
	private static final boolean osIsWindowsVista;
	private static final boolean osIsWindowsXP;
	private static final boolean osIsWindowsME;
	private static final boolean osIsWindows98;
	private static final boolean osIsWindows95;
	private static final boolean osIsWindows2003;
	private static final boolean osIsWindows2000;
	private static final boolean osIsUnix;
	private static final boolean osIsPosix;

	// ----

	private static boolean os_is_monterey;
	private static boolean os_is_ventura;
	private static boolean os_is_sonoma;

	private static final boolean isPPC;
	public static final  int     JVM_1_0  = 10;
	public static final  int     JVM_1_1  = 11;
	public static final  int     JVM_1_2  = 12;
	public static final  int     JVM_1_3  = 13;
	public static final  int     JVM_1_4  = 14;
	public static final  int     JVM_1_5  = 15;
	public static final  int     JVM_1_6  = 16;
	public static final  int     JVM_1_7  = 17;
	public static final  int     JVM_1_8  = 18;
	public static final  int     JVM_1_9  = 19;
	private static       GraphicsConfiguration configuration      = null;
	private static       boolean   javaFxInitialized = false;
	private static final ExecutorService executor_service =
	  Application.global_execution_service();
	/**
	 * No initializer may be added here. Field initializers below the static block run after it, so
	 * "= new HashMap<>()" would wipe the entries that isDebugMode() cached during static
	 * initialization. Leaving it null lets isDebugMode() create the map lazily on first use.
	 */
	private static       HashMap<String, Boolean> debugMode;

	public static
	boolean is_jetbrains_jvm() {
		return
		  System.getProperty("java.vendor")
		        .contains("JetBrains");
	}

	/**
	 * Shortcut for System.setProperty() for simpler usage.
	 *
	 * @param property String
	 * @param value    String
	 */
	public static
	void sysprop(final String property, final String value) {
		System.setProperty(property, value);
	}

	private static
	void configure_piccolo() {
		SystemUtil.sysprop("org.xml.sax.parser",
		                   "com.bluecast.xml.Piccolo");
		SystemUtil.sysprop("org.xml.sax.driver",
		                   "com.bluecast.xml.Piccolo");

		SystemUtil.sysprop("javax.xml.parsers.SAXParserFactory",
		                   "com.bluecast.xml.JAXPSAXParserFactory");
		SystemUtil.sysprop("com.bluecast.xml.ValidatingSAXParserFactory",
		                   "org.apache.xerces.jaxp.SAXParserFactoryImpl");

		SystemUtil.sysprop("org.exist.SAXParserFactory",
		                   "com.bluecast.xml.JAXPSAXParserFactory");
	}

	private static
	void configure_xerces() {
		SystemUtil.sysprop("org.w3c.dom.DOMImplementationSourceList",
		                   "org.apache.xerces.dom.DOMImplementationSourceImpl");
	}

	static
	String compact_4digits(double d) {
		// Locale.ROOT keeps '.' as the decimal separator. For example, 3.14159 gives "3.142" and
		// 1234.5678 gives "1235".
		return String.format(Locale.ROOT, "%.4g", d);
	}

	private static
	void configure_saxon() {
		SystemUtil.sysprop("javax.xml.transform.TransformerFactory",
		                   TransformerFactoryImpl.class.getCanonicalName());

		SystemUtil.sysprop("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom",
		                   "net.sf.saxon.xpath.XPathFactoryImpl");
	}

	/**
	 * Moves all standard behaviours to this method. Makes it easier to change or set
	 * them.
	 */
	public static
	void configureStandardBehaviours() {
		// These are plain system properties. JAXP reads them when a factory is looked up, so this
		// has to run before the first parser or transformer is created.
		Xml.standardEncoding = "ISO-8859-15";

		SystemUtil.sysprop("java.ipc.external", "true");

		configure_xerces();
		configure_piccolo();
		configure_saxon();
	}

	/**
	 * Returns the current running JVM version.
	 * <p>
	 * Example: <pre>getRunningJvmVersion().getValue()</pre>
	 *
	 * @return Version
	 */
	public static
	Version getRunningJvmVersion() {
		try {
			final String vs = System.getProperty("java.version");
			return new Version(vs);
		}
		catch ( Throwable e ) {
			Assert.debug(e);
			return new Version("");
		}
	}

	/**
	 * Returns the local app data directory based on the operating system and
	 * application data. For Windows systems, it is always under {company
	 * name}/{product name}
	 *
	 * @param company     String
	 * @param productName String
	 * @param version     Application_version
	 * @param sub_dir     String
	 *
	 * @return File
	 */
	public static
	File getLocalAppData(String company,
	                     String productName,
	                     Application_version version,
	                     String sub_dir)
	{
		final String lappdata = getLocalAppData();

		// The Mac check has to come before is_unix(), because a Mac also reports Unix and would
		// otherwise get the lower-cased dot-prefixed name.
		if ( is_windows() || is_mac() ) {
			company     = StringUtil.capitalize(company);

			// A three-letter product name is written all upper-case ("abc" becomes "ABC"). Any
			// other length is only capitalized.
			if ( productName.length() == 3 ) {
				productName = StringUtil.strupper(productName);
			}
			else {
				productName = StringUtil.capitalize(productName);
			}
		}
		else if ( is_unix() ) {
			// On Unix the company name is lower-cased and joined after ".", giving a hidden
			// directory under the home directory.
			company =
			  Strings.join(new String[]{".",
			                            StringUtil.strlower(company)});
		}

		// Both suffixes can apply, and always in this order, giving "name-dev-test".
		if ( version != null && version.is_development() ) {
			productName += "-dev";
		}

		if ( version != null && version.is_testing() ) {
			productName += "-test";
		}

		return new File(Files.concat(lappdata,
		                             company,
		                             productName,
		                             sub_dir));
	}

	/**
	 * Tries to find and return the local app data directory via the systems
	 * environment.
	 *
	 * @return String
	 */
	public static
	String getLocalAppData() {
		String dir = null;

		// APPDATA is used only if the directory exists. On a Mac the Library path always wins, and
		// every other case falls back to user.home.
		if ( is_windows() ) {
			final String appData;
			final String appDir = (appData = System.getenv("APPDATA")) == null ? "" : appData;

			if ( fad.util.io.Files.fileExists(appDir) ) {
				dir = appDir;
			}
		}
		if ( is_mac() ) {
			dir = Files.concat(System.getProperty("user.home"),
			                   "Library",
			                   "Application Support");
		}

		if ( dir == null ) {
			dir = System.getProperty("user.home");
		}

		return dir;
	}

	public static
	boolean isPosix() {
		return osIsPosix;
	}

	/**
	 * Checks if the running JVM is the same as or later than the given version.
	 *
	 * @param other Version
	 *
	 * @return boolean
	 */
	public static
	boolean isJVMOrLater(final Version other) {
		// Equal versions count as a match here. is_jvm_version_later() uses a strict comparison
		// instead.
		return getRunningJvmVersion()
		  .compareTo(other) >= 0;
	}

	/**
	 * Checks if the running JVM is later than the given version. If the versions are the
	 * same, false is returned.
	 *
	 * @param version Version
	 *
	 * @return boolean
	 */
	public static
	boolean is_jvm_version_later(final Version version) {
		return getRunningJvmVersion()
		  .compareTo(version) > 0;
	}

	public static final
	Image createImage(final Object __ctx,
	                  final String name)
	{
		final URL url = Resources.getResource(__ctx, name);
		if ( url != null ) {
			try {
				return ImageIO.read(url);
			}
			catch ( IOException e ) {
				Assert.debug(e);
				return null;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Creates and returns an icon with a size of 24x24 Pixels. The method used for
	 * loading the icon is very basic.
	 *
	 * @param __ctx    Object
	 * @param filepath Icon can either created from an URL or a classloader path
	 *                 resource
	 *
	 * @return Icon
	 */
	public static
	Icon createIcon(final Object __ctx,
	                final String filepath)
	{
		final URL url = Resources.getResource(__ctx, filepath);

		if ( url != null ) {
			try {
				// The extension test ignores case. Only SVG files get the fixed 24x24 size; other
				// formats keep their own pixel size.
				if ( fad.util.io.Files.getExtension(filepath)
				                      .equalsIgnoreCase("svg") ) {
					return new SVG_icon(url, 24, 24);
				}
				else {
					return new ImageIcon(url);
				}
			}
			catch ( Exception e ) {
				Assert.debug(e);
				return null;
			}
		}
		else {
			return null;
		}
	}

	public static
	int cpu_core_count() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static
	boolean isDebugMode() {
		return isDebugMode(null);
	}

	public static
	String getDebugContent(final String name) {
		final File file = getDebugModeFile(name);
		// Returns null when the file is absent. A read failure is rethrown unchecked rather than
		// returned as null.
		if ( file != null && file.exists() ) {
			try {
				return fad.util.io.Files.readFile(file);
			}
			catch ( IOException e ) {
				throw new RuntimeException(e);
			}
		}
		else {
			return null;
		}
	}

	private static
	File getDebugModeFile(final String name) {
		File file = new File("debug-mode");
		if ( name != null ) {
			file = new File(file, name);
		}
		return file;
	}

	/**
	 * @param name String
	 *
	 * @return boolean
	 */
	@Deprecated
	public static
	boolean isDebugMode(final String name) {
		// Results are cached per name for the life of the JVM, so a debug file created or removed
		// later is not noticed. A null name is stored under the key "" and checks "debug-mode"
		// itself.
		if ( debugMode == null ) {
			debugMode = new HashMap<>();
		}
		Boolean bool = debugMode.get((name != null) ?
		                             name : "");
		if ( bool == null ) {
			final File file = getDebugModeFile(name);
			// A file or a directory named like this counts as present.
			bool = (file != null) && file.exists();
			debugMode.put((name != null) ? name : "",
			              bool);
		}
		return bool;
	}

	public static
	boolean is_x64() {
		final String os_arch = System.getProperty("os.arch");
		return ("amd64".equals(os_arch) || "x86_64".equals(os_arch));
	}

	public static
	boolean is_x86() {
		return "x86".equals(System.getProperty("os.arch"));
	}


	public static
	boolean is_arm() {
		return "aarch64".equals(System.getProperty("os.arch"));
	}

	public static
	Image createImage(final String base64_encoded) {
		if ( base64_encoded == null ) {
			return null;
		}

		// Toolkit images may load asynchronously, so width and height can still be -1 right after
		// this returns.
		final byte[] data = StringUtil.base64_decode(base64_encoded);
		return Toolkit.getDefaultToolkit().createImage(data);
	}

	/**
	 * Loads a native (system dependant) buffered image that is compatible with the
	 * default screen configuration.
	 *
	 * @return BufferedImage
	 */
	public static
	BufferedImage loadCompatibleImage(final URL resource) throws IOException {
		return toCompatibleImage(ImageIO.read(resource));
	}

	/**
	 * Creates a thumbnail of the specified image. Can be quite slow if the images are
	 * big and the application uses the CPU at its maximum.
	 *
	 * @param image the buffered image to create the thumbnail from
	 * @param size  the target size (with or height depending on the landscape state)
	 *
	 * @return the created thumbnail
	 * @see {@link #createThumbnailFast(BufferedImage, int)}
	 */
	public static
	BufferedImage createThumbnail(final BufferedImage image,
	                              final int size) {
		int width  = image.getWidth();
		int height = image.getHeight();

		final boolean landscape;
		if ( (landscape = (width > height)) ) {
			// size must be below the longer side. When width equals height, height counts as the
			// long side.
			if ( size >= width ) {
				throw new IllegalArgumentException(
				  "newSize must be lower than the image width");
			}
		}
		else {
			if ( size >= height ) {
				throw new IllegalArgumentException(
				  "newSize must be lower than the image height");
			}
		}
		if ( size <= 0 ) {
			throw new IllegalArgumentException("newSize must be greater than 0");
		}

		final float ratioWH = (float) (width) / (float) (height);
		final float ratioHW = (float) (height) / (float) (width);

		BufferedImage scaledBI = image;
		// Halves the long side each pass and clamps it at size, drawing every pass from the
		// previous result. For example, 1000x500 with size 200 goes to 500x250, then 250x125, then
		// 200x100. The loop stops once the long side equals size.
		do {
			if ( landscape ) {
				width /= 2;
				if ( width < size ) {
					width = size;
				}

				height = (int) (width / ratioWH);
			}
			else {
				height /= 2;
				if ( height < size ) {
					height = size;
				}

				width = (int) (height / ratioHW);
			}

			final BufferedImage tmp = createCompatibleImage(image, width, height);
			final Graphics2D    g2  = tmp.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(scaledBI,
			             0,
			             0,
			             tmp.getWidth(),
			             tmp.getHeight(),
			             null);
			g2.dispose();
			scaledBI = tmp;
		} while ( size != (landscape ? width : height) );

		return scaledBI;
	}

	/**
	 * Prints a trace of the current thread to standard output.
	 */
	public static
	void printTrace() {
		for ( StackTraceElement element : Thread.currentThread().getStackTrace() ) {
			System.out.println(element);
		}
	}

	public static
	BufferedImage createThumbnailFast(final BufferedImage image,
	                                  final int size)
	{
		final int width  = image.getWidth();
		final int height = image.getHeight();

		final int newWidth;
		final int newHeight;

		final float ratio;
		if ( width > height ) {
			if ( size >= width ) {
				throw new IllegalArgumentException(
				  "newSize must be lower than the image width");
			}
			if ( size <= 0 ) {
				throw new IllegalArgumentException("newSize must be greater than 0");
			}

			ratio = (float) (width) / (float) (height);

			// Single pass. For example, 800x600 with size 200 gives 200x150, since 200 / 1.333 is
			// 150. The short side is truncated, not rounded.
			newWidth = size;
			newHeight = (int) (size / ratio);
		}
		else {
			if ( size >= height ) {
				throw new IllegalArgumentException(
				  "newSize must be lower than the image height");
			}
			if ( size <= 0 ) {
				throw new IllegalArgumentException("newSize must be greater than 0");
			}

			ratio = (float) (height) / (float) (width);

			newWidth = (int) (size / ratio);
			newHeight = size;
		}

		final BufferedImage resizedImg = createCompatibleImage(image,
		                                                       newWidth,
		                                                       newHeight);
		final Graphics2D g2 = resizedImg.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
		                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image,
		             0,
		             0,
		             resizedImg.getWidth(),
		             resizedImg.getHeight(),
		             null);
		g2.dispose();
		return resizedImg;
	}

	/**
	 * Creates a compatible BufImage
	 *
	 * @return BufferedImage
	 */
	public static
	BufferedImage createCompatibleImage(final BufferedImage other, int width, int height) {
		return Graphics.createCompatibleImage(width,
		                                      height,
		                                      other.getTransparency());
	}

	/**
	 * This method returns a buffered image with the contents of an image. Create a buffered image with a format that's compatible with the screen can
	 * be very expensive, You should therefore only call this method with the original
	 * image that gets loaded from the file system.
	 *
	 * @param image the image to create a default configuration buffered image from
	 *
	 * @return the given image if it is already compatible, otherwise a compatible copy
	 */
	public static
	BufferedImage toCompatibleImage(final BufferedImage image) {

		// If image is already compatible and optimized for current system settings,
		// simply return it
		if ( image.getColorModel()
		          .equals(Graphics.defaultConfiguration.getColorModel()) ) {
			// The caller's own instance is returned, not a copy, so drawing on the result also
			// changes the input.
			return image;
		}

		// image is not optimized, so create a new image that is
		final BufferedImage new_image =
		  Graphics.createCompatibleImage(image.getWidth(),
		                                 image.getHeight(),
		                                 image.getTransparency());

		// get the graphics context of the new image and draw the old image on it.
		final java.awt.Graphics g = new_image.getGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();

		return new_image;
	}

	/**
	 * Indicates that the current OS is Windows 2000
	 */
	public static
	boolean isWindows2000() {
		return osIsWindows2000;
	}

	/**
	 * Indicates that the current OS is Windows 11
	 */
	public static
	boolean isWindows11() {
		return osIsWindows11;
	}

	/**
	 * Indicates that the current OS is Windows 10
	 */
	public static
	boolean isWindows10() {
		return osIsWindows10;
	}

	/**
	 * Indicates that the current OS is either Windows 8 or Windows 8.1
	 */
	public static
	boolean isWindows8x() {
		return (osIsWindows8 || osIsWindows8_1);
	}

	public static
	boolean isWindows8_1() {
		return osIsWindows8_1;
	}

	public static
	boolean isWindows8() {
		return osIsWindows8;
	}

	public static
	boolean isWindows7() {
		return osIsWindows7;
	}

	public static
	boolean isWindowsVista() {
		return osIsWindowsVista;
	}

	public static
	boolean isWindowsXP() {
		return osIsWindowsXP;
	}

	/**
	 * Convention: Those names with 9x are "old" operating systems running the 9x
	 * kernel architecture: Windows ME, Windows 98 and Windows 95
	 */
	public static
	boolean isWindowsME() {
		return osIsWindowsME;
	}

	/**
	 * Convention: Those names with 9x are "old" operating systems running the 9x
	 * kernel architecture: Windows ME, Windows 98 and Windows 95
	 */
	public static
	boolean isWindows98() {
		return osIsWindows98;
	}

	/**
	 * Convention: Those names with 9x are "old" operating systems running the 9x
	 * kernel architecture: Windows ME, Windows 98 and Windows 95
	 */
	public static
	boolean isWindows95() {
		return osIsWindows95;
	}

	/**
	 * Convention: Those names with 9x are "old" operating systems running the 9x
	 * kernel architecture: Windows ME, Windows 98 and Windows 95
	 */
	public static
	boolean isWindows9x() {
		return osIsWindowsME | osIsWindows98 | osIsWindows95;
	}

	public static
	boolean isWindows2003() {
		return osIsWindows2003;
	}

	/**
	 * One and only method to be used to detect a windows enviromnent.
	 */
	public static
	boolean is_windows() {
		return osIsWindows;
	}

	/**
	 * One and only method to be used to detect a UN*X enviromnent. It always depends
	 * on interpretation on what is called UN*X which is pretty confusing and
	 * inconsistent .
	 */
	public static
	boolean is_unix() {
		return osIsUnix;
	}

	public static
	boolean is_mac() {
		return osIsMacOsX;
	}

	public static
	boolean isDefaultWindowsLookAndFeel() {
		return "com.sun.java.swing.plaf.windows.WindowsLookAndFeel".equals(
		  UIManager.getSystemLookAndFeelClassName());
	}

	public static
	boolean isClassicWindowsTheme() {
		// The theme counts as classic when Windows reports no active XP-style theme.
		return is_windows()
		       &&
		       !Types.bool(
		         Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive"));
	}


	/**
	 * Loads an image by using ImageIO and creates an ImageIcon afterwards.
	 *
	 * @param __ctx
	 * @param path
	 *
	 * @return
	 */
	public static
	Icon createImageIcon(final Object __ctx,
	                     final String path)
	{
		Image img = SystemUtil.createImage(__ctx, path);
		return (img != null) ? new ImageIcon(toBufferedImage(img)) : null;
	}

	/**
	 * Converts an awt {@link Image} into a {@link BufferedImage}
	 *
	 * @param image
	 *
	 * @return
	 */
	public static
	BufferedImage toBufferedImage(final Image image) {
		if ( image instanceof BufferedImage ) {
			return (BufferedImage) image;
		}
		else {
			// This code ensures that all the pixels in the image are loaded
			final Image img = new ImageIcon(image).getImage();
			// Determine if the image has transparent pixels
			final boolean hasAlpha = hasAlpha(img);

			// Create a buffered image with a format that's compatible with the screen
			BufferedImage bImg = null;
			final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			try {
				// Determine the type of transparency of the new buffered image
				int transparency = Transparency.OPAQUE;
				if ( hasAlpha ) {
					transparency = Transparency.TRANSLUCENT;
				}

				// Create the buffered image
				final GraphicsDevice  gs  = ge.getDefaultScreenDevice();
				final GraphicsConfiguration gc = gs.getDefaultConfiguration();
				final int width  = img.getWidth(null);
				final int height = img.getHeight(null);
				// A size of -1 means the image dimensions are not yet known; in that case the
				// method returns null and nothing is drawn.
				if ( width == -1 || height == -1 ) {
					return null;
				}
				bImg = gc.createCompatibleImage(width, height, transparency);
			}
			catch ( HeadlessException e ) {
				// The system does not have a screen
			}

			// Reached when there is no screen (HeadlessException) and a plain in-memory image type
			// is chosen from the alpha check.
			if ( bImg == null ) {
				// Create a buffered image using the default color model
				int type = BufferedImage.TYPE_INT_RGB;
				if ( hasAlpha ) {
					type = BufferedImage.TYPE_INT_ARGB;
				}

				final int width  = img.getWidth(null);
				final int height = img.getHeight(null);
				if ( width == -1 || height == -1 ) {
					return null;
				}
				bImg = new BufferedImage(width, height, type);
			}

			// Copy image to buffered image
			java.awt.Graphics g = bImg.createGraphics();
			// Paint the image onto the buffered image
			g.drawImage(img, 0, 0, null);
			g.dispose();

			return bImg;
		}

	}

	public static
	boolean hasAlpha(final Image image) {
		// If buffered image, the color model is readily available
		if ( image instanceof BufferedImage ) {
			return ((BufferedImage) image).getColorModel()
			                              .hasAlpha();
		}

		// Use a pixel grabber to retrieve the image's color model;
		// grabbing a single pixel is usually sufficient
		final PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {
			// An interruption is swallowed. The color model may then still be unknown, which the
			// null check below treats as no alpha.
			pg.grabPixels();
		}
		catch ( InterruptedException e ) {
		}

		// Get the image's color model
		final ColorModel cm = pg.getColorModel();
		return (cm != null && cm.hasAlpha());
	}

	/**
	 * Determins if the current operation system is windows.
	 *
	 * @return
	 */
	public static
	boolean isWindowsOS() {
		final String OS = System.getProperty("os.name");
		return (OS.toLowerCase()
		          .indexOf("windows") != -1);
	}

	/**
	 * Loads a native library (usually native code, dlls) from a JAR file
	 *
	 * @param path
	 *
	 * @throws IOException
	 */
	public static
	void loadLibraryFromJar(final String path) throws IOException {

		// getResourceAsStream() with a leading "/" resolves from the classpath root. A relative
		// path would instead be resolved against this class's package.
		if ( !path.startsWith("/") ) {
			throw new IllegalArgumentException(
			  "The path has to be absolute (emplace_started with '/').");
		}

		// Obtain filename from path
		final String[] parts    = path.split("/");
		// For "/natives/libfoo.so" the parts are "", "natives" and "libfoo.so". For "/" split
		// returns no parts, so filename is null and the check below throws.
		final String filename   = (parts.length > 1) ? parts[parts.length - 1] : null;

		// Split filename to prexif and suffix (extension)
		String         prefix    = "";
		String         suffix    = null;

		if ( filename != null ) {
			// The split stops at the first dot only, so "foo.tar.gz" gives prefix "foo" and suffix
			// ".tar.gz". A name without a dot gets a null suffix.
			final String[] name_parts = filename.split("\\.", 2);
			prefix   = name_parts[0];
			suffix   = (name_parts.length > 1) ? "." + name_parts[name_parts.length - 1] : null;
		}

		// Check if the filename is okay
		if ( filename == null || prefix.length() < 3 ) {
			// The prefix must be at least three characters long, so "/x/ab.dll" is rejected even
			// though the path is valid.
			throw new IllegalArgumentException("The filename has to be at least 3 characters long.");
		}

		// Prepare temporary file
		final File temp = fad.util.io.Files.createTempFile(prefix,suffix);

		if ( temp.exists() == false ) {
			throw new FileNotFoundException("File " + temp.getAbsolutePath() + " does not exist.");
		}

		// Prepare buffer for data copying
		byte[] buffer = new byte[1024];
		int readBytes;

		// Open and check input stream
		InputStream is = SystemUtil.class.getResourceAsStream(path);
		if ( is == null ) {
			throw new FileNotFoundException("File " + path + " was not found inside JAR.");
		}

		// Open output stream and copy data between source file in JAR and the temporary file
		OutputStream os = new FileOutputStream(temp);
		try {
			while ( (readBytes = is.read(buffer)) != -1 ) {
				os.write(buffer, 0, readBytes);
			}
		}
		finally {
			// If read/write fails, close streams safely before throwing an exception
			os.close();
			is.close();
		}

		// Finally, load the library
		System.load(temp.getAbsolutePath());
	}

	public static
	void logEnv() {
		Map<String, String> env = System.getenv();
		for ( String envName : env.keySet() ) {
			String s = env.get(envName);
			// Logged at INFO, so this output appears only in debug mode.
			logger.info(String.format("%s : %s", envName, s));
		}
	}

	public static
	void addSearchDirectory(String dir) {
		Resources.addResourcePath(dir);
	}

	public static
	File getResourceAsFile(Object ctx, String id) throws IOException {
		return Resources.getResourceAsFile(ctx, id);
	}

	public static
	URL getResource(Object ctx, String id) {
		return Resources.getResource(ctx, id);
	}

	public static
	String getResourceAsString(Object ctx, String id) {
		try {
			// Any failure, including a missing resource (null URL), yields null.
			return Streams.toString(Resources.getResource(ctx, id).openStream());
		}
		catch ( Exception exc ) {
			Assert.debug(exc);
			return null;
		}
	}

	/**
	 * Repeatedly posts a marker event and waits until it reports an empty queue. This must never
	 * run on the event dispatch thread: that thread would block waiting for an event only it can
	 * dispatch.
	 */
	private static
	void wait_empty_event_queue_impl() {
		var event_queue_empty = false;

		final EventQueue system_event_queue =
		  Toolkit.getDefaultToolkit()
		         .getSystemEventQueue();

		while ( !event_queue_empty ) {
			final AWTEvent evt = EventQueue.getCurrentEvent();
			// If the event being dispatched right now is itself a marker, the loop ends
			// immediately instead of posting another marker.
			if ( evt instanceof fad.swingXt.Swing.NotifyingEvent ) {
				break;
			}

			// Create a JComponent that can be the source of our event.
			// Note that it is not important that the component be
			// associated with any window, or that it have any specific
			// shape or size. It still doesn't matter if it is visible.
			JComponent c = new JComponent() {
			};

			// post the NotifyingEvent
			fad.swingXt.Swing.NotifyingEvent notifying_event =
			  new fad.swingXt.Swing.NotifyingEvent(c);

			system_event_queue.postEvent(notifying_event);

			// Wait for the notifying_event to be dispatched
			synchronized ( notifying_event ) {
				// Waits on the marker's own monitor. The loop re-checks isDispatched(), so
				// spurious wakeups and swallowed interrupts only lead to another wait.
				while ( !notifying_event.isDispatched() ) {
					try {
						notifying_event.wait();
					}
					catch ( InterruptedException ie ) {
					}
				}

				// If other events were still queued when the marker ran, a new marker is posted
				// and the wait repeats.
				if ( !(event_queue_empty = notifying_event.isEventQEmpty()) ) {
					continue;
				}
			}
		}
	}

	public static
	void java_library_path(final File path) {
		System.setProperty("java.library.path", path.getAbsolutePath());

		// reset sys_paths
		try {
			// Clearing the cached sys_paths makes the next native library lookup read
			// java.library.path again. Where that fails (the field is gone or closed in newer
			// JVMs) the new path is not used, and an IllegalStateException says so.
			Field fieldSysPath =
			  ClassLoader.class.getDeclaredField("sys_paths");

			fieldSysPath.setAccessible(true);
			fieldSysPath.set(null, null);
		}
		catch ( Exception ex ) {
			throw new IllegalStateException("java.library.path could not be reset", ex);
		}
	}

	public static
	<T extends EventQueueReady> void wait_and_invoke_if_event_queue_ready(final T cb) {
		// The wait runs on the shared executor so the EDT stays free to dispatch the markers. The
		// callback is then handed back to the EDT.
		executor_service.submit(
		  () -> {
			  wait_empty_event_queue_impl();
			  fad.swingXt.Swing.dispatch_to_edt(cb::eventQReady);
		  });
	}

	public
	interface EventQueueReady {
		void eventQReady();
	}

	public static
	class SVG_icon extends FlatSVGIcon {

		public
		SVG_icon(final URL url, final int width, final int height) {
			// No resource name or class loader is given: the icon loads from the URL at scale 1.0
			// in the light variant.
			super(null, width, height, 1.0f, false, null, url);
		}

		protected
		SVG_icon(final String resource,
		         final int width,
		         final int height,
		         final float scale,
		         final boolean dark,
		         final ClassLoader classLoader,
		         final URL svg_url)
		{
			super(resource, width, height, scale, dark, classLoader, svg_url);
		}
	}

	public static
	void remove_old_dirs() {
		// Cleanup runs only on Windows and never in debug mode.
		if ( !SystemUtil.isDebugMode() && SystemUtil.is_windows() ) {
			SystemUtil.remove_old_jre_dirs();
			SystemUtil.remove_old_update_dir();
		}
	}

	public static
	void remove_old_update_dir() {
		File update_dir = new File("./update");

		if ( update_dir.exists() ) {
			remove_dir_recursively(update_dir);
		}
	}

	public static
	void remove_old_jre_dirs() {
		final File[] jre_dirs = new File("./external/jre/windows").listFiles();

		// With one entry or none there is nothing to remove. That single entry is presumed to be
		// the running JRE and is kept.
		if ( jre_dirs != null && jre_dirs.length > 1 ) {
			final String currentPath = System.getProperty("java.home");
			// The JRE to keep is the last backslash-separated segment of java.home. For example,
			// "C:\app\external\jre\windows\jre17" keeps "jre17".
			final String currentJre  = currentPath.substring(currentPath.lastIndexOf("\\") + 1);

			for ( final File current_software_update_folder : jre_dirs ) {
				if ( !current_software_update_folder.getName()
				                                    .equals(currentJre) ) {
					if ( !current_software_update_folder.isDirectory() ) {
						current_software_update_folder.delete();
					}
					else {
						if ( !remove_dir_recursively(current_software_update_folder) ) {
							System.err.println(
							  "Could not remove old JRE directory: " +
							  current_software_update_folder.getName());
						}
					}
				}
			}
		}
	}

	public static
	boolean remove_dir_recursively(final File folder) {

		// Throws NullPointerException if folder is not a directory or cannot be listed. Failed
		// deletions of children are ignored here.
		for ( File file : Objects.requireNonNull(folder.listFiles()) ) {
			if ( file.isDirectory() ) {
				remove_dir_recursively(file);
			}
			else {
				file.delete();
			}
		}

		// Only the top folder's result is returned. It is false whenever any child could not be
		// removed.
		return folder.delete();
	}

	private static
	   final String[][] UMLAUT_REPLACEMENTS = new String[][]{{"Ä", "Ae"},
	                                                         {"Ü", "Ue"},
	                                                         {"Ö", "Oe"},
	                                                         {"ä", "ae"},
	                                                         {"ü", "ue"},
	                                                         {"ö", "oe"},
	                                                         {"ß", "ss"}};

	public static
	String replace_german_umlauts(String str) {
		// replaceAll() treats the first entry as a regular expression; these single letters match
		// literally. Only precomposed umlauts are replaced.
		for ( int i = 0; i < UMLAUT_REPLACEMENTS.length; i++ ) {
			str =
			  str.replaceAll(UMLAUT_REPLACEMENTS[i][0],
			                 UMLAUT_REPLACEMENTS[i][1]);
		}
		return str;
	}

	/**
	 * removes or replaces all non-alphanum and other chars that
	 * might not be suitable in all filesystems/Oses
	 *
	 * @param filename Filename
	 */
	public static
	String sanitize_filename(final String filename) {
		// Whitespace becomes '_' and then everything except letters, digits, '.', '-' and '_' is
		// dropped. NFKC runs after that filter, and umlaut replacement runs last. For example,
		// "Größe Bericht.pdf" gives "Groesse_Bericht.pdf". A decomposed "a" plus combining mark
		// loses the mark in the filter and stays "a". chars() yields UTF-16 units, so surrogate
		// pairs are not letters and are removed.
		return replace_german_umlauts(
		  Normalizer.normalize(
		  filename
		    .chars()
		    .mapToObj(c -> (char) c)
		    .map(c -> Character.isWhitespace(c) ? '_' : c)
		    .filter(c ->
		              Character.isLetterOrDigit(c)
		              ||
		              c == '.'
		              ||
		              c == '-'
		              ||
		              c == '_'
		    )
		    .map(String::valueOf)
		    .collect(Collectors.joining()), Normalizer.Form.NFKC)
		);
	}
}
