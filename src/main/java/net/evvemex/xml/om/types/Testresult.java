package net.evvemex.xml.om.types;

import ima.controller.Contract;

import ixrerix.XML_element;
import ixrerix.XML_node;

/**
 * The results of a run of testcases, a Contract as the web engine's Testresult_controller makes and
 * shows it. Each testcase run is kept as a copy under the root (with its Results/@success); the
 * cancelled ones go under Cancelled and the skipped ones under Skipped. set_stats writes the counts to the fields total,
 * success, failed, cancelled and skipped.
 */
public class Testresult extends Contract
{
	private XML_element root()
	{
		turn_into(StateType.RICH);
		return xml_root_element();
	}

	private static XML_element testcase_element(Testcase testcase)
	{
		testcase.turn_into(StateType.RICH);
		return testcase.xml_root_element();
	}

	private void append(XML_element parent, XML_node testcase)
	{
		parent.append_child(testcase.copy());
		setChanged(true);
	}

	public void add_testresult(Testcase testcase)
	{
		append(root(), testcase_element(testcase));
	}

	/** The testcase is kept as failed: its Results/@success is false. */
	public void increment_error(XML_node testcase)
	{
		XML_element copy = (XML_element)root().append_child(testcase.copy());
		copy.emplace_element("Results").attr_val("success", "false");
		setChanged(true);
	}

	public void increment_error(Testcase testcase)
	{
		increment_error(testcase_element(testcase));
	}

	public void increment_cancelled(XML_node testcase)
	{
		append(root().emplace_element("Cancelled"), testcase);
	}

	public void increment_cancelled(Testcase testcase)
	{
		increment_cancelled(testcase_element(testcase));
	}

	public void increment_skipped(XML_node testcase)
	{
		append(root().emplace_element("Skipped"), testcase);
	}

	public void increment_skipped(Testcase testcase)
	{
		increment_skipped(testcase_element(testcase));
	}

	public void set_stats()
	{
		XML_element root = root();
		int total = root.xpath("Testcase").size();
		int failed = root.xpath("Testcase[Results/@success = 'false']").size();
		set("total", String.valueOf(total));
		set("success", String.valueOf(total - failed));
		set("failed", String.valueOf(failed));
		set("cancelled", String.valueOf(root.xpath("Cancelled/Testcase").size()));
		set("skipped", String.valueOf(root.xpath("Skipped/Testcase").size()));
	}
}
