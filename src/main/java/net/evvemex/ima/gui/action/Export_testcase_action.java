/*
 * Writes a reduced copy of a test case into the tariffs tree and can also produce a selection file
 * for it. doExecute serialises the XML_element passed as the first entry of the "testcase"
 * parameter and loads it as a Managed_document. It then shrinks it with reduce, which applies an
 * entity-specific reduce.xsl, and stores the result under the product's folder. When
 * generate_cypress_json is "true", the reduced element also goes through a further stylesheet.
 * Errors inside this flow are reported through Error_support instead of being thrown.
 */
package net.evvemex.ima.gui.action;

import fad.app.error.Error_support;
import fad.swingXt.action.Swing_action_base;
import fad.xml.dom.XSL_transformer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.xml.transform.dom.DOMResult;

import galteza.text.Strings;

import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_stylesheet;

import ixrerix.XML_element;
import ixrerix.jaxp.JAXP_node;
import ixrerix.saxon.Tiny_document;

public class Export_testcase_action extends Swing_action_base {

  /**
   * Resolved once from the working directory's parent, e.g. user.dir /work/app gives
   * /work/tariffs.
   */
  private static final Path tariffs_path = Paths.get(Paths.get(System.getProperty("user.dir")).getParent().toString(), "tariffs");

  public Export_testcase_action() {
    setActionCommand("cmd_export_testcase");
  }

  @SuppressWarnings("unchecked")
  @Override
  protected boolean doExecute() throws IOException {
    ArrayList parameter = (ArrayList) getParameter("testcase");
    XML_element testcase_xml_element = (XML_element) parameter.get(0);
    String testcaseXML_string = ((XML_element) parameter.get(0)).serialize();
    try {
      Managed_document mnd_testcase = Managed_document.create(new StringReader(testcaseXML_string));
      XML_element reduced_testcase_Element = reduce(mnd_testcase);
      // A failed reduction is reported and still ends with true, like every failure caught in this
      // method.
      if (reduced_testcase_Element == null) {
        Error_support.report(new Throwable("Error: Testcase could not be reduced!"));
        return true;
      }

      String product_path = reduced_testcase_Element.xpath_text("Testcase/@product_path");
      // generate directory
      File dest_dir = Paths.get(tariffs_path.toString(), product_path).getParent().toFile();
      if (!dest_dir.exists()) dest_dir.mkdirs();
      dest_dir = new File(dest_dir, "testcases/" + reduced_testcase_Element.xpath_text("Testcase/Mode"));
      dest_dir.mkdirs();
      File dest_file = new File(dest_dir, reduced_testcase_Element.xpath_text("Testcase/File"));
      // On a name clash the stem before the first dot gets _Kopie, e.g. case.v1.xml becomes
      // case_Kopie.xml. The element's File text and description attribute are updated too, so the
      // written XML names its own file.
      if (dest_file.exists()) {
        // append _Kopie to filename
        String new_filename = reduced_testcase_Element.xpath_text("Testcase/File");
        new_filename = new_filename.substring(0, new_filename.indexOf(".")) + "_Kopie.xml";
        reduced_testcase_Element.xpath_elem("Testcase/File").setText(new_filename);
        reduced_testcase_Element.xpath_elem("Testcase").attr_val("description", new_filename);
        dest_file = new File(dest_dir, new_filename);
      }

      java.nio.file.Files.write(
          Paths.get(dest_file.getPath()),
          reduced_testcase_Element
              .serialize()
              .getBytes(StandardCharsets.UTF_8)
      );

      // generate selection file for selenium

      boolean generate_selenium_selection = Boolean.parseBoolean(Strings.nullToEmpty((String) getParameter("generate_cypress_json")));
      // Only the text "true", in any case, enables this step; a missing parameter becomes an empty
      // string and so false.
      if (generate_selenium_selection) {
        File selection_target = new File(dest_dir, mnd_testcase.get("description").toString() + "_sel.xml");

        XSL_transformer xsl = XSL_transformer.create(
            new Managed_stylesheet("evvemex/ima/testcase/1.1/generate_selenium_input.xsl"));
        xsl.setURIResolver(mnd_testcase.getURIResolver());
        // All action parameters are handed to the stylesheet as XSL parameters.
        xsl.setParameters(getParameters());
        Tiny_document doc = xsl.transform(reduced_testcase_Element, Tiny_document.class);
        java.nio.file.Files.write(
            Paths.get(selection_target.getPath()),
            doc
                .serialize()
                .getBytes(StandardCharsets.UTF_8)
        );
      }

    } catch (Exception e) {
      Error_support.report(e);
    }

    return true;
  }

  public static XML_element reduce(Managed_document data_doc) {
    final String STYLESHEET = "evvemex/ima/%s/reduce.xsl";

    Managed_configuration managed_configuration = data_doc.configuration();

    // The stylesheet is chosen per entity, e.g. base name "Testcase" gives
    // "evvemex/ima/testcase/reduce.xsl".
    String stylesheet_path = String.format(STYLESHEET, managed_configuration.entity_base_name().toLowerCase());

    // ...lade stylesheet
    Managed_stylesheet style = new Managed_stylesheet(stylesheet_path);

    // Transform...
    DOMResult result = new DOMResult();
    data_doc.transform(
        XSL_transformer.create(style),
        result,
        data_doc.getURIResolver(),
        data_doc.getOutputResolver(),
        null
    );
    // The result node collected in the DOMResult is wrapped as an XML_element for the caller.
    return (XML_element) JAXP_node.wrap(result.getNode());
  }

}
