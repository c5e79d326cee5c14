/*
 * Command-line tool that turns a parameter XML file into an aligned text listing. main echoes its
 * arguments and dispatches on the first one. "-x" hands the path to reading, which loads every
 * line and passes them to formatting, which writes the processed lines to a new file named after
 * the input. formatXML does the per-line work: it collapses spaces, breaks tags apart, prepends
 * the names found by printAnbieter and pads three-space entries into columns with addWhiteSpace.
 */
package ima.insurance.tools;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

public class Asset_parameter_formatter
{
	public static final String VERSION = "0.0.1";

	public static void main(String[] args)
	{

		for (String txt : args)
		{
			System.out.println(txt);
		}

		// Needs at least one argument, and "-x" also needs the file path as the second one; with
		// no arguments, or "-x" without a path, the help is shown as for "-h".
		switch (args.length == 0 || args[0].equals("-x") && args.length < 2 ? "-h" : args[0])
		{

		case "-x":
			System.out.println("FORMATTING XML FILE");

			reading(args[1]);

			break;

		case "-v":
			System.out.println("VERSION: " + VERSION);
			break;

		case "-h":
			System.out.println("HELP: " + display_help());

		default:
			display_help();
			break;
		}

	}

	public static String display_help()
	{
		return "Arguments: \n" + "-v: Version\n" + "-h: display this\n" + "-x filepath: formats XML-File and save it as _formated_filename.txt"
				+ "Structure of Inputfile: \n" + "<Parameters>\n" + "\t<Tarif>\n" + "\t\t<Anbieter>\n" + "\t\t<Name></Name>\n"
				+ "\t\t<Kurzname></Kurzname>\n" + "\t\t<Nummer></Nummer>\n" + "\t</Anbieter>\n" + "\t\t<Name></Name>\n" + "\t</Tarif>\n"
				+ "\t<$Parameter comparison=\"$value\" note=\"$value\" order=\"$value\"/> \n" + "\t+ ... + " + " \n" + "</$Parameters>\n\n\n\n\n"
				+ getlastLine();
	}

	/**
	 * The whole file is read into memory before any output is written; read errors only print a
	 * stack trace, and true is returned whether or not the file could be read.
	 */
	public static boolean reading(String filePath)
	{
		System.out.println("Filepath: " + filePath);
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(filePath));
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			ArrayList<String> list = new ArrayList<String>();
			while (line != null)
			{
				list.add(line);
				line = br.readLine();
			}
			br.close();
			formatting(list, filePath);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return true;
	}

	private static void formatting(ArrayList<String> lines, String filePath)
	{
		// The output name is cut from the path: start follows the last '/' and end is the last
		// '.'. For example, "data/in.xml" gives start 5, end 7 and the file "formated_in.txt",
		// which is opened relative to the working directory.
		int start = 0;
		int end = 0;
		for (int i = 0; i < filePath.length(); i++)
		{
			switch (filePath.charAt(i))
			{
			case '/':
				// the file's name begins after the last folder
				start = i + 1;
				break;
			case '.':
				end = i;
				break;
			}
		}

		String newFileName = "formated_" + filePath.substring(start, end) + ".txt";

		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(newFileName, "UTF-8");
			for (String line : lines)
			{
				// Lines holding six asterisks are copied as they are and echoed, with no line
				// break added. Lines containing '<' are reformatted, and all other lines are
				// dropped.
				if (line.contains("******"))
				{
					System.out.println(line);
					writer.write(line);
				}
				if (line.contains("<"))
				{
					writer.write(formatXML(line) + "\n");
				}

			}
			writer.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	private static String formatXML(String xml)
	{
		int size = xml.length();
		System.out.println(size + " 1 ");
		// Each pass turns every pair of spaces into one, so repeated passes shrink any run to a
		// single space; four spaces become two, then one.
		for (int x = 1; x < size; x++)
		{
			xml = xml.replace("  ", " ");
		}

		// put every tag after the first one on its own line
		int length = xml.length();
		for (int i = 1; i < length; i++)
		{
			if (xml.charAt(i) == '<')
			{
				xml = xml.substring(0, i) + "\n" + xml.substring(i, length);
				// After an insert at i the '<' sits at i+1, and this step plus the loop's own
				// increment move past it, so "<a><b>" becomes "<a>\n<b>" with one insertion.
				i++;
				length++;
			}
		}
		System.out.println(length + " 2 ");
		StringBuffer print = new StringBuffer();
		print.append(printAnbieter(xml));

		int start = 0;
		int end = 0;
		String key = "";

		String[] keys = xml.split(">");
		int x = 0;

		// split drops each '>', and this loop appends it back to every piece.
		for (String s : keys)
		{
			keys[x] = s + ">";
			x++;
		}
		print.append("<Parameters>");

		for (String s : keys)
		{
			// The test is case-sensitive, so only pieces containing lowercase "parameters" are
			// skipped.
			if (!s.contains("parameters"))
			{
				ArrayList<Integer> index = new ArrayList<Integer>();
				for (int i = 0, len = s.length(); i < len; i++)
				{
					if (s.charAt(i) == ' ')
					{
						index.add(i);
					}
				}

				// Only pieces with exactly three spaces and no Name tags are printed. Their spaces
				// split them into four fields, each padded so the next field lines up; a first
				// space at index 10 gets addWhiteSpace(15), which is 16 spaces.
				if (index.size() == 3 && !s.contains("<Name>") && !s.contains("</Name>"))
				{
					print.append(
							s.substring(0, index.get(0)) + addWhiteSpace(25 - (index.get(0))) + s.substring(index.get(0), index.get(1))
									+ addWhiteSpace(20 - (index.get(1) - index.get(0))) + s.substring(index.get(1), index.get(2) + 1)
									+ addWhiteSpace(20 - (index.get(2) - index.get(1))) + s.substring(index.get(2), s.length()));
				}
			}

			x++;
		}
		print.append("\n</Parameters>");
		return print.toString();
	}

	/**
	 * Pairs each "<Name>" with the "</Name>" of the same rank and stops at the first pair whose
	 * text would be empty, 6 being the length of "<Name>". For "<Name>Foo</Name>", 0 + 6 - 9 < 0,
	 * so "Foo" is taken. Each name is followed by three spaces.
	 */
	private static String printAnbieter(String xml)
	{
		String anbieter = "\n\n\n";
		ArrayList<Integer> beginn = new ArrayList<Integer>();
		ArrayList<Integer> end = new ArrayList<Integer>();
		int index = xml.indexOf("<Name>");
		while (index >= 0)
		{
			System.out.println("BEGIN: " + index);
			beginn.add(index);
			index = xml.indexOf("<Name>", index + 1);
		}
		index = xml.indexOf("</Name>");
		while (index >= 0)
		{
			System.out.println("END: " + index);
			end.add(index);
			index = xml.indexOf("</Name>", index + 1);
		}

		for (int i = 0; i < beginn.size() && i < end.size() && beginn.get(i) + 6 - end.get(i) < 0; i++)
		{
			anbieter = anbieter + xml.substring(beginn.get(i) + 6, end.get(i)) + "   ";
		}
		System.out.println(anbieter);
		return anbieter + "\n";
	}

	/**
	 * Returns length + 1 spaces: 0 gives one and 15 gives 16, while a negative length gives an
	 * empty string.
	 */
	private static String addWhiteSpace(int length)
	{
		String ws = "";
		while (length >= 0)
		{
			ws += " ";
			length -= 1;
		}
		return ws;
	}

	private static String getlastLine()
	{
		// One draw picks the closing line: above 0.90 and above 0.80 (about 10% each) give fixed
		// one-line texts, above 0.77 (about 3%) a multi-line text, and otherwise (about 77%)
		// nothing.
		Random rand = new Random();
		Double x = rand.nextDouble();

		if (x > 0.90)
		{
			return "\u2606\u2665\u2665\u2765\u2765\u2765\u273f\u2606BEAUTIFUL \u2606\u273f\u2765\u2765\u2765\u2665\u2665\u2606";
		}

		if (x > 0.80)
		{
			return "(\u00af`*\u2022.\u00b8\u2665\u266b \u266b B\u2591E\u2591A\u2591U\u2591T\u2591I\u2591F\u2591U\u2591L \u266b \u2665\u00b8.\u2022*\u00b4\u00af) \u2665\u2665\u2665\u2665";
		}
		if (x > 0.77)
		{
			return "        \u2500\u2500\u2500\u2500\u2500\u2500\u2500(___/)\n" + "        \u2588\u2580\u2584\u2500\u2500\u2500\u2500( =\u2019o\u2019=)\n" + "        \u2588\u2580\u2584\u2500\u2500\u2500\u2500(,,)-(,,)-\n"
					+ "        \u2580\u2580\u2500\u2500\u2588\u2580\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 \u2588\n" + "        \u2500\u2500\u2500\u2500\u2588\u2580\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2588\u2500\u2588.\u2588\u2584\n"
					+ "        \u2500\u2500\u2500\u2500\u2580\u2580\u2500\u2588\u2580\u2588\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2588\u2580\u2500\u2588\u2584\u2588\n" + "        \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2588\u2580\u2588\u2500\u2588\u2500\u2588\u2500\u2500\u2500\u2500\u2500\u2588\u2500\u2588\u2580\n"
					+ "        \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2588\u2584\u2588\u2500\u2580\u2588\u2580\u2500\u2588\u2500\u2580\n" + "        \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2588";
		}
		return "";
	}
}
