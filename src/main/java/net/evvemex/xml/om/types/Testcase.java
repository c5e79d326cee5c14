package net.evvemex.xml.om.types;

import ima.controller.Contract;

import ixrerix.XML_element;

import managed_data.File_line;
import managed_data.Managed_document;
import managed_data.Managed_exception;

/**
 * A {@link Managed_document} representation for a product testcase, a Contract as the web engine's
 * Testcase_controller makes and shows it. The assets the testcase needs (customer, contract, ...)
 * are held as whole documents under its AssetStructure element; running the testcase transforms
 * it, and its stylesheets write the outcome to Results/@success.
 */
public class Testcase extends Contract
{
	/** The first asset document the last create_assets_from_asset_structure created. */
	public Managed_document created_doc;

	public boolean create_assets_from_asset_structure() throws Managed_exception
	{
		return create_assets_from_asset_structure(false);
	}

	/**
	 * Makes a document of each element under AssetStructure and assigns it to the context; with
	 * store they are stored too. True when an asset was created.
	 */
	public boolean create_assets_from_asset_structure(boolean store) throws Managed_exception
	{
		turn_into(StateType.RICH);
		created_doc = null;
		for (XML_element asset : xpath_elem("/*").child_elements())
		{
			if (!"AssetStructure".equals(asset.getLocalName()))
				continue;
			for (XML_element element : asset.child_elements())
			{
				Managed_document doc = Managed_document.make((XML_element)element.copy());
				doc.assign();
				if (store)
					doc.store(File_line.file_line("Testcase.create_assets"));
				if (created_doc == null)
					created_doc = doc;
			}
		}
		return created_doc != null;
	}

	public boolean run_testcase() throws Managed_exception
	{
		return run_testcase(false);
	}

	/**
	 * Runs the testcase's transformation and tells whether it succeeded (Results/@success); with
	 * store the testcase is stored with its results.
	 */
	public boolean run_testcase(boolean store) throws Managed_exception
	{
		transform(true);
		if (store)
		{
			setChanged(true);
			store(File_line.file_line("Testcase.run_testcase"));
		}
		return xpath_bool("/*/Results/@success = 'true'");
	}
}
