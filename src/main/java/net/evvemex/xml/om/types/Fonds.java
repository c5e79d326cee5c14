/*
 * Fund product that answers "Ja"/"Nein" flags from its relations and lists its related papers.
 * Keys containing Handel_, VL_, Spar_ or Entnahme_ are checked against the document ids of the
 * matching relation, and all other keys go to Product. Tariff loading is disabled: there is no
 * tariff source and reloading does nothing.
 */
package net.evvemex.xml.om.types;

import fad.collection.Sets;

import ima.controller.Product;
import ima.fixtures.Release;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import galteza.text.Strings;

import managed_data.Managed_document_id;

import net.evvemex.ima.types.Paper;

import org.xml.sax.InputSource;

public class Fonds extends Product
{

	@Override
	public Object get(String id)
	{
		// Example: "Handel_-db-f.xml" drops 7 characters and turns dashes into slashes, giving
		// "/db/f.xml". That id is matched against the "Handel" relation's absolute ids. A missing
		// relation gives "Nein", and the first branch whose marker the key contains wins.
		if (id.contains("Handel_"))
		{
			final String isin = id.substring(7).replaceAll("-", "/");
			Collection<Managed_document_id> ids = relations.get("Handel");
			if (ids == null) return "Nein";
			for (var item : ids)
			{
				if (item.absolute_id().equals(isin)) return "Ja";
			}
			return "Nein";
		}
		else if (id.contains("VL_"))
		{
			final String isin = id.substring(3).replaceAll("-", "/");
			Collection<Managed_document_id> ids = relations.get("VL");
			if (ids == null) return "Nein";
			for (var item : ids)
			{
				if (item.absolute_id().equals(isin)) return "Ja";
			}
			return "Nein";
		}
		else if (id.contains("Spar_"))
		{
			final String isin = id.substring(5).replaceAll("-", "/");
			Collection<Managed_document_id> ids = relations.get("Spar");
			if (ids == null) return "Nein";
			for (var item : ids)
			{
				if (item.absolute_id().equals(isin)) return "Ja";
			}
			return "Nein";
		}
		else if (id.contains("Entnahme_"))
		{
			final String isin = id.substring(9).replaceAll("-", "/");
			Collection<Managed_document_id> ids = relations.get("Entnahme");
			if (ids == null) return "Nein";
			for (var item : ids)
			{
				if (item.absolute_id().equals(isin)) return "Ja";
			}
			return "Nein";
		}
		return super.get(id);
	}

	@Override
	public Release associated_release()
	{
		return null;
	}

	@Override
	public Optional<String> path_to_product()
	{
		// A missing or empty Path yields an empty Optional.
		String value = Strings.nullToEmpty((String) get("Path"));
		return value.isEmpty() ? Optional.empty() : Optional.of(value);
	}
	
	public Optional<Paper> jar_paper()
	{
		// Returns the first jar-type paper; the papers are in a hash set, so with several the
		// choice follows set iteration order.
		for (Paper paper : papers()) {
			if (paper.is_type_jar()) return Optional.of(paper);
		}
		return Optional.empty();
	}
	
	public Set<Paper> papers() {
		// Every "Paper" relation entry is cast to Paper, and equal papers collapse into one set
		// element.
		final var papers = getRelational("Paper");
		final Set<Paper> result = Sets.newHashSet();
		for (var paper: papers) {
			result.add((Paper) paper);
		}
			
		return result;
	}

    @Override
    protected Optional<InputSource> tariff_input_stream_reader() {
        return Optional.empty();
    }

    @Override
    protected void reload_tariff() {
    }

}
