/*
 * Builds a fixed table from entity names to configurations loaded by resource path, and serves
 * lookups by name, the full set of configurations and the sorted set of their base names. The
 * constructor fills the table once, and the other methods only read it afterwards.
 */
package net.evvemex.ima;

import fusion.lang.Assert;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import managed_data.Managed_configuration;

public class IMA_managed_document_model {

	/**
	 * Keyed by exact entity name. String ordering in a TreeMap is case-sensitive, so "person" does
	 * not find "Person".
	 */
	private Map<String, Managed_configuration> entity_to_configuration = new TreeMap<>();

	public IMA_managed_document_model() {
		entity_to_configuration.put("Broker", Managed_configuration.config_by_path("evvemex/ima/broker/1.1/config.xml"));
		entity_to_configuration.put("Person", Managed_configuration.config_by_path("evvemex/ima/person/1.2/config.xml"));
		entity_to_configuration.put("Company", Managed_configuration.config_by_path("evvemex/ima/company/1.1/config.xml"));
		entity_to_configuration.put("Asset", Managed_configuration.config_by_path("evvemex/ima/asset/1.1/config.xml"));
		entity_to_configuration.put("Product", Managed_configuration.config_by_path("evvemex/ima/product/1.2/config.xml"));
		entity_to_configuration.put("Supplier", Managed_configuration.config_by_path("evvemex/ima/supplier/1.1/config.xml"));
		entity_to_configuration.put("Scoring", Managed_configuration.config_by_path("evvemex/ima/note/beratung/scoring/1.1/config.xml"));
		entity_to_configuration.put("Note", Managed_configuration.config_by_path("evvemex/ima/note/beratung/sparte/1.1/config.xml"));
		entity_to_configuration.put("Memo", Managed_configuration.config_by_path("evvemex/ima/note/1.1/config.xml"));
		entity_to_configuration.put("Contract", Managed_configuration.config_by_path("evvemex/ima/contract/1.1/config.xml"));
		// Order is loaded from the same path as Contract, so both names resolve to the contract
		// configuration.
		entity_to_configuration.put("Order", Managed_configuration.config_by_path("evvemex/ima/contract/1.1/config.xml"));
		entity_to_configuration.put("Damage", Managed_configuration.config_by_path("evvemex/ima/damage/1.1/config.xml"));
		entity_to_configuration.put("Template", Managed_configuration.config_by_path("evvemex/ima/template/1.1/config.xml"));
		entity_to_configuration.put("Config", Managed_configuration.config_by_path("evvemex/ima/config/1.1/config.xml"));
		entity_to_configuration.put("FollowUp", Managed_configuration.config_by_path("evvemex/ima/followup/1.2/config.xml"));
		entity_to_configuration.put("Document", Managed_configuration.config_by_path("evvemex/ima/document/1.1/config.xml"));
		entity_to_configuration.put("News", Managed_configuration.config_by_path("evvemex/ima/news/1.1/config.xml"));
		entity_to_configuration.put("Mail", Managed_configuration.config_by_path("evvemex/ima/mail/1.1/config.xml"));
	}

	/**
	 * Returns null when the name was not put into the map in the constructor.
	 */
	public Managed_configuration for_entity_name(String entity_name) {
		Assert.checkNotNull(entity_name);
		return entity_to_configuration.get(entity_name);
	}

	/**
	 * Returns the TreeMap's live values view, not a copy, in key order (Asset first, Template
	 * last). Removing through it would drop entries from this model.
	 */
	public Collection<Managed_configuration> configurations() {
		return entity_to_configuration.values();
	}

	/**
	 * The TreeSet sorts the base names and merges equal ones, so entries reporting the same base
	 * name appear once. Configurations whose base name is "untyped" in any letter case are logged
	 * and left out.
	 */
	public Collection<String> entity_base_names() {
		Set<String> entity_base_names = new TreeSet<>();
		for (Managed_configuration config : configurations()) {
			if ("untyped".equalsIgnoreCase(config.entity_base_name())) {
				fad.util.Assert.debug("WARNING: ignoring configuration: " + config.getPath()); //$NON-NLS-1$
			} else {
				entity_base_names.add(config.entity_base_name());
			}
		}
		return entity_base_names;
	}
}
