/*
 * Fund product subtype whose associated_release override returns null.
 */
package net.evvemex.xml.om.types;

import ima.fixtures.Release;

public class Depot extends Fonds
{

	@Override
	public Release associated_release()
	{
		return null;
	}

}
