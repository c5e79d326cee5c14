/*
 * Checks the CSV parser the customer import relies on: quoted fields, doubled quotes, line breaks
 * inside quotes, empty fields, skipped blank lines, the end of input, the line count and a
 * delimiter kept per parser. Two more checks cover the charset fallback of Charset_detector and
 * the delimiter guess of CSV_strategy.
 */
package net.evvemex.ima.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The CSV rules the customer import rests on: quoted fields with delimiters, doubled quotes and
 * line breaks, empty fields, and the end of the input.
 */
public class CSV_parserTest {

    @Test
    public void reads_quoted_and_empty_fields_line_by_line() throws Exception {
        // Traced: the header ends in CRLF. "Müller; Sohn" keeps its quoted semicolon, the doubled
        // quotes around Hansi become single quotes, and the trailing semicolon gives an empty
        // third field. The blank line yields no row. The quoted "Bad\nHomburg" keeps its line
        // break.
        CSV_parser parser = new CSV_parser(new StringReader(
                "Name;Vorname;Ort\r\n\"M\u00fcller; Sohn\";\"Hans \"\"Hansi\"\"\";\n\nSchmidt;Eva;\"Bad\nHomburg\"\n"), ';');
        assertArrayEquals(new String[] { "Name", "Vorname", "Ort" }, parser.getNextLine());
        assertArrayEquals(new String[] { "M\u00fcller; Sohn", "Hans \"Hansi\"", "" }, parser.getNextLine());
        assertArrayEquals(new String[] { "Schmidt", "Eva", "Bad\nHomburg" }, parser.getNextLine());
        assertNull(parser.getNextLine());
        parser.close();
    }

    @Test
    public void counts_the_lines_read() throws Exception {
        // No delimiter is given here, and the input is expected to split on commas.
        CSV_parser parser = new CSV_parser(new StringReader("a,b\nc,d\ne,f"));
        parser.getNextLine();
        parser.getNextLine();
        // After two rows the count is 2. The last row has no closing line break but is still
        // returned.
        assertEquals(2, parser.getLineNumber());
        assertArrayEquals(new String[] { "e", "f" }, parser.getNextLine());
        assertNull(parser.getNextLine());
    }

    @Test
    public void keeps_its_delimiter_when_another_parser_is_made() throws Exception {
        CSV_parser semicolons = new CSV_parser(new StringReader("a;b,c\n"), ';');
        // Making a comma parser must not change the delimiter of the parser made before it.
        new CSV_parser(new StringReader("x,y\n"), ',');
        assertArrayEquals(new String[] { "a", "b,c" }, semicolons.getNextLine());
    }

    @Test
    public void reads_a_file_of_no_detectable_charset_in_the_one_given() throws Exception {
        File file = File.createTempFile("kunden", ".csv");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "Name;Vorname\n");
        // The content is plain ASCII and gives nothing to detect, so the given fallback is
        // expected back.
        assertEquals(StandardCharsets.ISO_8859_1, Charset_detector.detect(file, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void guesses_the_delimiter_that_80_percent_of_the_rows_share() {
        // 11 of 13 rows, about 85 percent, have three semicolon-separated fields and the other 2
        // have four. The test expects ';' from that share.
        List<String> rows = new ArrayList<>(Collections.nCopies(11, "Name;Vorname;Ort"));
        rows.addAll(Collections.nCopies(2, "Name;Vorname;Ort;PLZ"));
        assertEquals(';', CSV_strategy.guess_delimiter(rows));
    }
}
