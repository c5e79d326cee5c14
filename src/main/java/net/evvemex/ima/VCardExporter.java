/*
 * Builds a vCard 3.0 text from one structure element of a managed document and writes it, UTF-8
 * encoded, to a caller's stream. Every property value is read with xpath_val from a child of that
 * element, so the card always carries the same lines in the same order, whatever the element
 * holds.
 */
package net.evvemex.ima;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import managed_data.Managed_document;

public class VCardExporter {

	/**
	 * erzeugt einen V-card von einem mediator urxs Struktur-Element
	 */
	public void create_VCard(Managed_document super_doc, OutputStream os, String urxs_struct_element_name) throws IOException {

		// The whole card is assembled in memory and written with one call; the stream is neither
		// flushed nor closed here, so that stays with the caller.
		StringBuilder sb       = new StringBuilder ();
		// Lines end with a bare line feed, and the last line, END:VCARD, gets none.
		String        br       = "\n";
		// For an element named Person this gives /Person/, so the first name is read from
		// /Person/Vorname.
		String        struct_p = "/" + urxs_struct_element_name + "/";
		// N takes Name, Vorname, an empty slot, then Titel; ADR starts with an empty slot, then
		// Adresszusatz, then Strasse and Hausnummer joined by a space, then Ort, Bundesland, PLZ
		// and Land.
		sb.append ("BEGIN:VCARD").append (br)
		  .append ("VERSION:3.0").append (br)
		  .append ("FN:")
		  .append (super_doc.xpath_val (struct_p + "Titel")).append (" ")
		  .append (super_doc.xpath_val (struct_p + "Vorname")).append (" ")
		  .append (super_doc.xpath_val (struct_p + "Name")).append (" ")
		  .append (super_doc.xpath_val (struct_p + "Rechtsform").toUpperCase ()).append (br) //Nicht Standardkonform !!!
				.append ("N:")
				.append (super_doc.xpath_val (struct_p + "Name")).append (";")
				.append (super_doc.xpath_val (struct_p + "Vorname")).append (";;")
				.append (super_doc.xpath_val (struct_p + "Titel")).append (";").append (br)

			  .append ("TEL;TYPE=voice,home:").append (super_doc.xpath_val (struct_p + "Telefon-Privat")).append (br)
			  .append ("TEL;TYPE=voice,work:").append (super_doc.xpath_val (struct_p + "Telefon-Buero")).append (br)
			  .append ("TEL;TYPE=mobil:").append (super_doc.xpath_val (struct_p + "Handy")).append (br)
			  .append ("BDAY:").append (super_doc.xpath_val (struct_p + "Geboren")).append (br)
			  .append ("BIRTHPLACE:").append (super_doc.xpath_val (struct_p + "Geburtsort")).append (br)
			  .append ("ADR;CHARSET=utf-8:").append (";")
				.append (super_doc.xpath_val (struct_p + "Adresszusatz")).append (";")
			  .append (super_doc.xpath_val (struct_p + "Strasse")).append (" ")
			  .append (super_doc.xpath_val (struct_p + "Hausnummer")).append (";")
			  .append (super_doc.xpath_val (struct_p + "Ort")).append (";")
				.append (super_doc.xpath_val (struct_p + "Bundesland")).append (";")
			  .append (super_doc.xpath_val (struct_p + "PLZ")).append (";")
			  .append (super_doc.xpath_val (struct_p + "Land")).append (br)

			  .append ("EMAIL:").append (super_doc.xpath_val (struct_p + "Email")).append (br)
			  .append ("URL:").append (super_doc.xpath_val (struct_p + "Web")).append (br)
			  .append ("URL:").append (super_doc.xpath_val (struct_p + "WWW")).append (br)

			  .append ("NOTE:").append (super_doc.xpath_val (struct_p + "Branche")).append (br)

				.append ("END:VCARD");
		// The text is encoded as UTF-8.
		os.write (sb.toString ().getBytes (StandardCharsets.UTF_8));
	}
}
