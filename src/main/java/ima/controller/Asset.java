/*
 * Stands for an asset owned by a customer and works out the running number a new asset gets within
 * its owner's group before it is transformed. The first entry of the "Eigentuemer" list serves as
 * both related person and customer. Before each transformation, obtain_new_asset_number queries
 * the other assets with the same owner and group, derives the next number from their descriptions,
 * keeps it in a field and passes it on as the "new_asset_number" transformation parameter.
 * entity_caption turns the stored group path into a short caption.
 */
package ima.controller;

import de.zendavio.util.Assert;

import fad.swingXt.binding.data.Predicate;
import fad.swingXt.binding.data.SortDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import galteza.text.Strings;

import managed_data.Abstract_document;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_transformation_chain;

public class Asset
	extends IMA_managed_document
	implements Related_person_supplier, Customer_supplier
{

	/**
	 * Gives the first owner from the "Eigentuemer" list, cast to Customer, or empty when the list
	 * has no entries.
	 */
	@SuppressWarnings ( "unchecked" )
	@Override
	public Optional<Customer> related_person()
	{
		List<?> customers = (List<?>) get("Eigentuemer");
		return (customers.iterator().hasNext() ? Optional.of( (Customer) customers.iterator().next() ) : Optional.empty());
	}

	/**
	 * Same lookup as related_person, so both interfaces report the same owner.
	 */
	@SuppressWarnings ( "unchecked" )
	@Override
	public Optional<Customer> customer()
	{
		List<?> customers = (List<?>) get("Eigentuemer");
		return (customers.iterator().hasNext() ? Optional.of( (Customer) customers.iterator().next() ) : Optional.empty());
	}

	@Override
	protected boolean on_pre_transform(Managed_transformation_chain		transformationChain,
									   Abstract_document				sourceDoc,
									   Map<Object,Object>				parameters,
									   boolean							partialTransformation)
	{
		obtain_new_asset_number(parameters);
		return true;
	}

	/**
	 * Holds the number computed by the last successful run; it is reused only once the asset has a
	 * non-empty description.
	 */
	private Integer new_asset_number;
	private final void obtain_new_asset_number(Map<Object,Object>	parameters)
	{
		// Reusing the stored number keeps the asset from being renumbered on every later
		// transformation once it has been described.
		if (!description().isEmpty() && new_asset_number != null) {
	        parameters.put("new_asset_number", new_asset_number.toString());
	        return;
        } // if

		String group_id = Strings.nullToEmpty(xpath_val("/Asset/References/Reference[@relation='Group']/@id"));
		String group_name = Strings.nullToEmpty(xpath_val("/Asset/Group"));
        // The group name wins; the group reference id is the fallback when no name is set.
        String group = (group_name.isEmpty() ? group_id : group_name);

        String customer_id = xpath_val("/Asset/References/Reference[@relation='Eigentuemer']/@id");
        @SuppressWarnings ( "unused" )	List<Managed_document_id> assets = new ArrayList<Managed_document_id>();

        Managed_fetch_request fetch_request = new Managed_fetch_request.ManagedIdFetchRequest("Asset");
        Predicate customer = new Predicate("Eigentuemer", "eq", customer_id);
        Predicate group_pred = new Predicate("Group", "eq", group);
        // Excludes this asset itself, so that only its siblings are counted.
        Predicate id_pred = new Predicate("id", "ne", id().absolute_id());
        fetch_request.add(customer);
        fetch_request.add(group_pred);
        fetch_request.add(id_pred);
        SortDescriptor sort_desc = new SortDescriptor(1, new String[]{"description"});
        fetch_request.setSortDescriptor(sort_desc);
        ArrayList<Integer> asset_numbers = new ArrayList<Integer>();
        // The default applies when no sibling description ends in a digit.
        Integer new_number = 2;

        try {
            @SuppressWarnings ( "unchecked" )
            List<Managed_document_id> fetched_assets = fetch_request.execute();
            // When no sibling matches, the method returns without putting any "new_asset_number"
            // parameter.
            if (fetched_assets.size() == 0) return;

            for (Managed_document_id asset_id : fetched_assets) {
                Managed_document asset_doc = Managed_document.load(asset_id.absolute_id());
                String asset_dscr = (String)asset_doc.get("description");
                // Only the text before the first colon is used, and only its last character. For
                // example, "Haus 3: Garage" gives '3' and "Haus 12" gives only '2', so numbers are
                // read as single digits.
                String asset_desc_match = asset_dscr.split(":")[0];
                if (asset_desc_match.isEmpty()) continue;

                Character chr = asset_desc_match.charAt( asset_desc_match.length() - 1 );
                if (Character.isDigit(chr)) {
                    asset_numbers.add( Integer.parseInt(chr.toString()) );
                }
            } // for

            if (asset_numbers.size() > 0) {
                // Takes the digit of the last collected sibling in sort order plus one. For
                // example, if the last sibling is "Wohnung 3", the result is 4.
                new_number = asset_numbers.get(asset_numbers.size()-1)+1;
            }

            // Raises the number to at least the sibling count plus one. For example, with 3
            // siblings and a last digit of 1, it becomes 4 rather than 2.
            if ((fetched_assets.size()+1) > new_number)
                new_number = fetched_assets.size()+1;
        } catch (Managed_exception e) {
            // On a fetch or load failure, the number keeps the value it had reached, which is 2 if
            // the failure came before any digit was used.
            Assert.debug(e);
        }

        new_asset_number = new_number;
        parameters.put("new_asset_number", new_number.toString());
    }

    @Override
    public String entity_caption() {
        String group_name = xpath_val("/Asset/Group");
        if (!group_name.isEmpty()) {
            // Expects the group to look like "Sachversicherungen/Hausrat.xml", which becomes
            // "Hausrat". A value shorter than the prefix and suffix together makes substring
            // throw.
            group_name = group_name.substring("Sachversicherungen/".length(), group_name.length()-".xml".length());
        }
        return group_name;
    }

}
