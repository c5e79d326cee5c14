/*
 * Note document holding its text under Notiz, whose store step can replace the note with the
 * contents of a file it names.
 */
package ima.controller;

import fad.util.io.Files;

import java.io.File;
import java.io.IOException;

import galteza.text.Strings;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;

public class Memo extends IMA_managed_document {

  public String comment() {
    // A missing note reads as an empty string, so is_empty treats null and blank notes alike.
    return Strings.nullToEmpty((String) get("Notiz"));
  }

  public Memo comment(String content) {
    turn_into(Managed_document.StateType.RICH);
    set("Notiz", content);
    return this;
  }

  public boolean is_empty() {
    return comment().trim().isEmpty();
  }

  @Override
  public boolean store(File_line file_line) throws Managed_exception {

    // if the note is a path to an existing file in the working folder, its content replaces the note
    String content = comment();
    // A note that is not an existing file under the working folder, or whose file fails to read,
    // is stored unchanged.
    try {
      File file = new File(content);
      if (Files.is_sub_directory(new File(""), file) && file.exists()) {
        comment(Files.readFile(file));
      }
    } catch (IOException ignored) {
    }

    return super.store(file_line);
  }

}
