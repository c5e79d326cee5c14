/*
 * ProductEditor is an editor document that holds a product id at /ProductEditor/Product and a
 * working copy of that product's XML under /ProductEditor/Temp. product() loads the referenced
 * Product and swaps in the working copy. storeAsFile, exportXml and send all start from that
 * result. get and send exchange the product with a server through IMA messages, keeping the given
 * credentials in fields and clearing them on every failure. The default transformation chain and
 * the add/remove methods rewrite this editor's XML through configured stylesheets, and each edit
 * marks the document changed.
 */
package ima.controller;

import fad.app.impl.dialog.Message_dialog;
import fad.messaging.IMA_message;
import fad.messaging.IMA_msg_handler;
import fad.messaging.MessagingFactory;
import fad.util.Assert;
import fad.util.StringUtil;
import fad.util.io.Files;
import fad.util.io.Streams;
import fad.xml.dom.Element;
import fad.xml.dom.Node;

import ima.fixtures.Release;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;

import managed_data.Managed_configuration;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class ProductEditor extends managed_data.Managed_document {
	/**
	 * Credentials from the last get or send call. They are reset to "" whenever that call fails.
	 */
	private String username = "";
	private String password = "";
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public Managed_ui_document create_ui_document(
			Managed_ui_document outer_document, String title, Map<Object, Object> parameters)
					throws Managed_exception {

		// The UI shares this editor as its model and receives the caller's parameters.
		ProductEditorUi ui = new ProductEditorUi(title, outer_document, this);
		ui.putParameters(parameters);
		return ui;
	}
	@Override
	protected Managed_transformation_chain create_default_transformation_chain () {
		Managed_transformation_chain chain = new Managed_transformation_chain(this);
		Managed_configuration config = configuration();
		Managed_stylesheet initial = config.getTemplate("initial");
		Managed_stylesheet check_editable_packages = config.getTemplate("transform-checkEditablePackages");
		Managed_stylesheet check_editable_qo = config.getTemplate("transform-checkEditableQO");
		Managed_stylesheet build_packages = config.getTemplate("transform-buildPackages");
		Managed_stylesheet build_qo = config.getTemplate("transform-buildQO");
		Managed_stylesheet check_questions = config.getTemplate("transform-checkQuestions");
		Managed_stylesheet check = config.getTemplate("check");
		chain.add(new Xsl_transformation_chain_element(initial,
				scope -> scope.document.xpath_bool("not(/*/Temp) or /*/Temp/get_action_transformation='true'")));
		chain.addXslStylesheetToTransformationChain(check_editable_packages);
		chain.addXslStylesheetToTransformationChain(check_editable_qo);
		chain.addXslStylesheetToTransformationChain(build_packages);
		chain.addXslStylesheetToTransformationChain(build_qo);
		chain.addXslStylesheetToTransformationChain(check_questions);
		chain.addXslStylesheetToTransformationChain(check);
		return chain;
	}

	//****************************************************************************************************

	/**
	 * retrieves wrapped Product from doc
	 * @return the product
	 */
	public Product product() {
		Managed_configuration.forName("Product");
		Product product = null;
		try {
			// Liefert ID des Produkts
			String productId = xpath_text("/ProductEditor/Product");
			// Any failure in loading or casting makes the method return null, so callers must
			// check for null.
			product = (Product)Managed_document.load(new Managed_document_id(productId));
			// replace Temp Product into product
			product.xml_root_element(xml_root_element().xpath_elem("/ProductEditor/Temp/Product"));
		}
		catch (Exception e) { Assert.debug(e); product = null; }
		return product;
	}
	/**
	 * stores the product to file system
	 * @return the file
	 */
	public File storeAsFile() {
		Product product = product();
		Release release = product == null ? null : product.associated_release();
		if (release == null) return null;
		// The target is "../tariffs/" plus the release's relative product path, resolved against
		// the working directory. The result is null when there is no product or release, or when
		// writing fails.
		File f = new File("../tariffs/".concat(release.relative_path_to_product()));
		try {
			Files.writeFile(f, product.toXml());
		}
		catch ( Exception e ) { Assert.debug(e); f = null; }
		return f;
	}
	/**
	 * stores the product using JFileChooser for user to decide
	 */
	public void exportXml() {
		Product product = product();
		if (product == null) return;
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Produkt exportieren nach...");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setApproveButtonText("Exportieren");
		File f = null;
		try {
			// Cancelling the directory chooser writes nothing. Only IOException is caught here,
			// and it is shown in a dialog.
			if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
				// generate file name
				String path = product.getId();
				// For an id such as "a/b/Tarif.xml", head is "/Tarif.xml", giving the file name
				// "ProductTarif.xml".
				String head = path.substring(path.lastIndexOf('/'));
				String filename = "Product" + head.substring(1, head.lastIndexOf(".")) + ".xml";
				f=new File(chooser.getSelectedFile(), filename );
				System.out.println(filename);
				System.out.println(f.getAbsolutePath());
				Files.writeFile(f, product.toXml());
			}
		} catch (IOException e) {
			e.printStackTrace();
			Message_dialog dialog = new Message_dialog();
			dialog.setMessage("Produkt konnte nicht exportiert werden: " + e.getMessage());
			dialog.show();
		}
	}
	/**
	 * fetches the product of the current release from the server and loads it into the editor
	 * @param user - account user name
	 * @param pass - account password
	 */
	@Override
	public  Boolean get(String user, String pass) {
		setUsername(user);
		setPassword(pass);
		Product product = product();
		Release release = product == null ? null : product.associated_release();
		// Without a product and release no request is sent; the credentials are cleared and false
		// is returned.
		if (release == null) { setUsername(""); setPassword(""); return false; }
		IMA_message message = MessagingFactory.createMessage("", "", "GetProduct");
		//Anmeldedaten im Request - definiert
		Element credentials = message.appendBodyElement("cred");
		credentials.setAttributeValue("user", user);
		credentials.setAttributeValue("pass", pass);
		Element release_element = message.appendBodyElement("release");
		release_element.setValue(release.getId());
		IMA_msg_handler handler = new IMA_msg_handler();
		// The server base URL can be overridden with the system property
		// ima.controller.product_server.url. The endpoint name is appended to it.
		handler.setDestinationURL(System.getProperty("ima.controller.product_server.url", "https://tariff-server.example/") + "ima.tariff.product.get.ima");
		try {
			IMA_message response_message = handler.message(message);
			Node error = response_message.getNode("//error");
			// An error node in the response is shown to the user through handleError, and the
			// fetch counts as failed.
			if ( error != null ) {
				handleError(error);
				setUsername("");
				setPassword("");
				return false;
			}

			// The product comes back as a Base64 string in the response's product node.
			String base64pcd = response_message.getNode("//product").getValue();
			byte[] decoded = StringUtil.base64_decode(base64pcd);
			// The decoded bytes are read in the charset their XML declaration names.
			XmlDocument imaProductXmlDoc = Xml.load(Xml.to_char_reader(new ByteArrayInputStream(decoded)), Xml.DocumentType.JAXP_TREE);

			XML_element Temp = xpath_elem("/*/Temp");
			// replace Temp/Product
			XML_element old = xpath_elem("/*/Temp/Product");

			// The old working copy is removed and the fetched document is appended under Temp in
			// its place.
			old.remove();
			Temp.append_child(imaProductXmlDoc);

			// Bedingung für die initiale Transformation setzen
			XML_element action_elem = xpath_elem("/*/Temp/get_action_transformation");
			// The flag element is moved to the end of Temp with its text set to "true", so the
			// initial stylesheet's condition holds during the next transform.
			Temp.remove_child(action_elem);
			action_elem.setText("true");
			Temp.append_child(action_elem);
			Map<Object, Object> parameters = new HashMap<Object, Object>();
			parameters.put("is_initial_after_get_product", "true");
			// Runs the default chain with is_initial_after_get_product set to "true"; the success
			// dialog appears only after it completes.
			transform( true, parameters);

			Message_dialog dialog = new Message_dialog();
			dialog.setMessage("Produkt erfolgreich vom Server abgeholt!");
			dialog.show();
			return true;
		} catch (Exception e) {
			// Every failure, including a missing product node or a parse error, is printed and
			// answered with false.
			System.err.println(e.getMessage());
			setUsername("");
			setPassword("");
			return false;
		}
	}
	/**
	 * sends the product of the current release to the server
	 * @param user - account user name
	 * @param pass - account password
	 */
	public  Boolean send(String user, String pass) {
		setUsername(user);
		setPassword(pass);
		Product product = product();
		Release release = product == null ? null : product.associated_release();
		if (release == null) { setUsername(""); setPassword(""); return false; }
		IMA_message message = MessagingFactory.createMessage("", "", "PutProduct");
		//Anmeldedaten im Request - definiert
		Element credentials = message.appendBodyElement("cred");
		credentials.setAttributeValue("user", user);
		credentials.setAttributeValue("pass", pass);
		Element release_element = message.appendBodyElement("release");
		// The body carries cred, then release, then the product element.
		Element product_element = message.appendBodyElement("product");
		release_element.setValue(release.getId());
		// The product XML is encoded as UTF-8 bytes and then as Base64.
		product_element.setValue(StringUtil.base64_encode(Streams.toBytes(product.toXml(), "UTF-8")));
		IMA_msg_handler handler = new IMA_msg_handler();
		handler.setDestinationURL(System.getProperty("ima.controller.product_server.url", "https://tariff-server.example/") + "ima.tariff.product.put.ima");
		try {
			IMA_message response_message = handler.message(message);
			Node error = response_message.getNode("//error");
			if ( error != null ) {
				handleError(error);
				setUsername("");
				setPassword("");
				return false;
			}
			Message_dialog dialog = new Message_dialog();
			dialog.setMessage("Produkt erfolgreich versendet und auf dem Server gespeichert!");
			dialog.show();
			return true;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			setUsername("");
			setPassword("");
			return false;
		}
	}
	private void handleError(Node error) {
		String errorString = error.getValue();
		String message;
		// Both INVALID_USER and INVALID_PASSWORD share one message. Unknown codes are shown
		// verbatim after "Serverfehler: ".
		switch(errorString) {
			case "INVALID_USER":
			case "INVALID_PASSWORD":
				message = "Benutzername oder Passwort falsch";
				break;
			case "NOT_FOUND":
				message = "Der Tarif wurde auf dem Server nicht gefunden";
				break;
			default:
				message = "Serverfehler: " + errorString;
		}
		Message_dialog dialog = new Message_dialog();
		dialog.setMessage(message);
		dialog.show();
	}
	/******************************************
	 * Transformationen auf dem Produkt
	 *
	 */

	public void addQuestionToPackage(Map<Object, Object> parameters ) {
		// Each edit method runs its named template over this document with the given parameters,
		// replaces the root with the result and marks the document changed. addPackageToProduct
		// uses the overload without parameters.
		xml_root_element(this.transform(configuration().getTemplate("transform-addQuestionToPackage"), null, null, parameters));
		setChanged();
	}
	public void addPackageToProduct() {
		xml_root_element(this.transform(configuration().getTemplate("transform-addPackageToProduct")));
		setChanged();
	}
	public void addAssetParameterToProduct(Map<Object, Object> parameters ) {
		xml_root_element(this.transform(configuration().getTemplate("transform-addAssetParameterToProduct"), null, null, parameters));
		setChanged();
	}
	public void addCompletionToProduct(Map<Object, Object> parameters ) {
		xml_root_element(this.transform(configuration().getTemplate("transform-addCompletionToProduct"), null, null, parameters));
		setChanged();
	}
	public void addReferenceToProduct(Map<Object, Object> parameters ) {
		xml_root_element(this.transform(configuration().getTemplate("transform-addReferenceToProduct"), null, null, parameters));
		setChanged();
	}
	public void removeQuestionFromPackage(Map<Object, Object> parameters ) {
		xml_root_element(this.transform(configuration().getTemplate("transform-removeQuestionFromPackage"), null, null, parameters));
		setChanged();
	}
	public void removePackageFromProduct(Map<Object, Object> parameters ) {
		xml_root_element(this.transform(configuration().getTemplate("transform-removePackageFromProduct"), null, null, parameters));
		setChanged();
	}
	public void removeAssetParameterFromProduct(Map<Object, Object> parameters ) {
		xml_root_element(this.transform(configuration().getTemplate("transform-removeAssetParameterFromProduct"), null, null, parameters));
		setChanged();
	}
	public void removeCompletionFromProduct(Map<Object, Object> parameters ) {
		xml_root_element(this.transform(configuration().getTemplate("transform-removeCompletionFromProduct"), null, null, parameters));
		setChanged();
	}
	public void removeReferenceFromProduct(Map<Object, Object> parameters ) {
		xml_root_element(this.transform(configuration().getTemplate("transform-removeReferenceFromProduct"), null, null, parameters));
		setChanged();
	}
	public void submitChangesOnProduct(Map<Object, Object> parameters ) {
		xml_root_element(this.transform(configuration().getTemplate("transform-submitChangesOnProduct"), null, null, parameters));
		setChanged();
	}
	/**
	 * Checked exception with no members of its own. As an inner class, each instance needs an
	 * enclosing ProductEditor.
	 */
	public class SendException extends Exception { }
}
