package net.evvemex.ima;

import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.Swing;
import fad.swingXt.Swing_native_file_chooser;
import fad.swingXt.action.Swing_action_base;
import fad.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import managed_data.File_line;
import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_exception;

import net.evvemex.ima.util.CSV_parser;
import net.evvemex.ima.util.CSV_strategy;

/**
 * Imports customers (persons) from a CSV file ("cmd_csv_import"; the file is the parameter "file",
 * else the user chooses one). The delimiter and quotes are detected from the first lines; the first
 * line names the fields (Name, Vorname, Strasse, PLZ, Ort, ...: the person's fields, else elements
 * of the document), each further line becomes one person, stored at once. A line without a name, or with more values than fields, is not imported
 * and is reported with its line number; the other lines are imported all the same.
 */
public class IMA_csv_import_action extends Swing_action_base {

    public static final String ENTITY = "Person";
    public static final String NAME_FIELD = "Name";
    private static final Pattern GERMAN_DATE = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})");

    /** What a run imported and which lines it left out, and why. */
    public static class Import_report {
        public final List<Managed_document> imported = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(imported.size() + " Kunden importiert.");
            for (String error : errors) {
                text.append('\n').append(error);
            }
            return text.toString();
        }
    }

    private volatile Import_report last_report;

    public IMA_csv_import_action() {
        setActionCommand("cmd_csv_import");
    }

    public Import_report last_report() {
        return last_report;
    }

    @Override
    protected boolean doExecute() throws Throwable {
        File file = csv_file();
        if (file == null) {
            return true;
        }
        Import_report report = import_csv(file);
        last_report = report;
        if (!Swing.is_awt_headless()) {
            new Message_dialog("CSV-Import", parent_app_window(), report.toString(),
                               report.errors.isEmpty() ? LogUtils.INFO.intValue() : LogUtils.WARN.intValue()).show();
        }
        return report.errors.isEmpty();
    }

    private File csv_file() {
        Object parameter = getParameter("file");
        if (parameter != null) {
            return parameter instanceof File ? (File) parameter : new File(parameter.toString());
        }
        if (Swing.is_awt_headless()) {
            return null;
        }
        Swing_native_file_chooser chooser = new Swing_native_file_chooser();
        if (chooser.showOpenDialog((JComponent) getSource()) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    static Import_report import_csv(File file) throws IOException, Managed_exception {
        CSV_strategy strategy;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            strategy = new CSV_strategy((BufferedInputStream) in);
        }
        Import_report report = new Import_report();
        CSV_parser parser = new CSV_parser(file, strategy);
        try {
            String[] header = parser.getNextLine();
            if (header == null) {
                return report;
            }
            List<String> fields = new ArrayList<>();
            for (String name : header) {
                fields.add(name == null ? "" : name.trim());
            }
            int name_column = fields.indexOf(NAME_FIELD);
            if (name_column < 0) {
                report.errors.add("Zeile 1: die Spalte \"" + NAME_FIELD + "\" fehlt.");
                return report;
            }
            Managed_configuration configuration = Managed_configuration.forName(ENTITY);
            int line = 1;
            for (String[] values = parser.getNextLine(); values != null; values = parser.getNextLine()) {
                line++;
                if (values.length == 1 && values[0].trim().isEmpty()) {
                    continue;
                }
                if (values.length > fields.size()) {
                    report.errors.add("Zeile " + line + ": " + values.length + " Werte, aber " + fields.size() + " Spalten.");
                    continue;
                }
                if (name_column >= values.length || values[name_column].trim().isEmpty()) {
                    report.errors.add("Zeile " + line + ": kein Name.");
                    continue;
                }
                // in the default context, so that the store checks it into the time machine
                Managed_document person = configuration.create().assign();
                person.turn_into(Managed_document.StateType.RICH);
                for (int column = 0; column < values.length; column++) {
                    String field = fields.get(column);
                    String value = stored_form(values[column].trim());
                    if (configuration.getMetaData(field) != null) {
                        person.set(field, value);
                    } else if (is_element_name(field)) {
                        person.set_value("/*/" + field, value);
                    }
                }
                person.setChanged(true);
                person.store(File_line.file_line("csv import"));
                report.imported.add(person);
            }
        } finally {
            parser.close();
        }
        return report;
    }

    /** A German date (01.07.1980) as the date fields store it (1980-07-01); any other value as it is. */
    private static String stored_form(String value) {
        Matcher date = GERMAN_DATE.matcher(value);
        return date.matches() ? String.format("%s-%02d-%02d", date.group(3), Integer.parseInt(date.group(2)), Integer.parseInt(date.group(1))) : value;
    }

    private static boolean is_element_name(String field) {
        return !field.isEmpty() && field.matches("[\\p{L}_][\\p{L}\\p{N}_.-]*");
    }
}
