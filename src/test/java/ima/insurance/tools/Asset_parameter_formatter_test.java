package ima.insurance.tools;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The formatter of parameter files (-x path): its result, formated_<name>.txt, in the working folder. */
public class Asset_parameter_formatter_test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void formats_a_file_given_with_its_folder() throws Exception {
		File input = new File(tmp.newFolder("tarife"), "apf_test_params.xml");
		Files.writeString(input.toPath(), "<Parameters><Tarif><Anbieter><Name>Muster AG</Name></Anbieter><Name>Haftpflicht</Name></Tarif>"
				+ "<Deckung comparison=\"a\" note=\"b\" order=\"1\"/></Parameters>\n", StandardCharsets.UTF_8);
		File output = new File("formated_apf_test_params.txt");
		try {
			Asset_parameter_formatter.main(new String[] {"-x", input.getPath()});
			assertTrue(output.isFile());
			assertTrue(Files.readString(output.toPath()).contains("order=\"1\""));
		} finally {
			output.delete();
		}
	}

	/// runs of spaces between a parameter's attributes are collapsed, so the parameter is still aligned and written
	@Test
	public void a_parameter_with_runs_of_spaces_is_written() throws Exception {
		File input = tmp.newFile("apf_spaces.xml");
		Files.writeString(input.toPath(), "<Parameters><Deckung  comparison=\"a\"   note=\"b\" order=\"1\"/></Parameters>\n", StandardCharsets.UTF_8);
		File output = new File("formated_apf_spaces.txt");
		try {
			Asset_parameter_formatter.main(new String[] {"-x", input.getPath()});
			assertTrue(Files.readString(output.toPath()).contains("order=\"1\""));
		} finally {
			output.delete();
		}
	}

	/// started without arguments, the formatter shows the help as for -h
	@Test
	public void no_arguments_show_the_help() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			Asset_parameter_formatter.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(StandardCharsets.UTF_8).contains("HELP: Arguments"));
	}
}
