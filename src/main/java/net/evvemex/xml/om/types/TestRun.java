package net.evvemex.xml.om.types;

import managed_data.Managed_document;

/**
 * A {@link Managed_document} representation for a run of testcases (its own entity, shown by its
 * own tree node).
 */
public class TestRun extends Managed_document
{
}
