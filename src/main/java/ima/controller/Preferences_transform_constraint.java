/*
 * Names the document configurations that a preferences document's transformations are tied to:
 * License, News, Broker, FollowUp and the incoming-mail configuration found by path. Each lookup
 * is checked for null through Assert.checkNotNull while the set is built.
 */
package ima.controller;

import fusion.lang.Assert;

import java.util.HashSet;
import java.util.Set;

import managed_data.Managed_configuration;

public class Preferences_transform_constraint extends IMA_transform_constraint<Preferences> {

	protected Preferences_transform_constraint(Preferences model_document) {
		super(model_document);
	}

	@Override
	protected Set<Managed_configuration> create_entities() {
		Set<Managed_configuration> result = new HashSet<>();
		result.add(Assert.checkNotNull(Managed_configuration.forName("License")));
		result.add(Assert.checkNotNull(Managed_configuration.forName("News")));
		result.add(Assert.checkNotNull(Managed_configuration.forName("Broker")));
		result.add(Assert.checkNotNull(Managed_configuration.config_by_path("evvemex/ima/mail/incoming/1.1/config.xml")));
		result.add(Assert.checkNotNull(Managed_configuration.forName("FollowUp")));
		return result;
	}

}
