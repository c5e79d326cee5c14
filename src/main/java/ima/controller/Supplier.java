/*
 * A supplier document that builds "class_ids" on demand. It merges its own "Sparte" entries with
 * the first "Sparte" entry of each product in "Produkt" and returns the set of their absolute ids;
 * every other field is read as stored.
 */
package ima.controller;

import fad.util.Assert;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import managed_data.Managed_document;
import managed_data.Managed_meta_data;

/**
 * <p>
 * Supplier.
 * </p>
 * 
 */
public class Supplier extends IMA_managed_document
{
	/**
	 * Overridden to compute "class_ids" from the insurance types of this supplier and its products.
	 *
	 * @see managed_data.Managed_document#get(managed_data.Managed_meta_data, boolean)
	 */
	@Override
	public Object get(Managed_meta_data meta, boolean transform) 
	{
		if (meta.getName().equals("class_ids"))
		{
			HashSet class_ids = new HashSet();
			for (Insurance_type type : classes())
			{
				// Null entries from the supplier's own list are skipped here, because classes()
				// filters nulls only from products.
				if (type == null)
					continue;
				class_ids.add(type.id().absolute_id());
			}
			return class_ids; 
		}
		return super.get(meta, transform);
	}

	public Set<Product> products()
	{
		Set<Product> product_models = new HashSet<>();
		List<Managed_document> product_ids = (List)get("Produkt");
		Product model = null;
		for (Managed_document id : product_ids)
		{
			try
			{
				model = (Product)id;
				product_models.add(model);
			}
			catch (Exception e)
			{
				// An entry that is not a Product is logged and left out, so the other products are
				// still returned.
				Assert.debug("Product cannot be loaded:" +id);
				Assert.debug(e);
			}
		}
		return product_models;
	}
	
	private final List<Insurance_type> classes()
	{
		List<Insurance_type> classes = (List)get("Sparte");
		for (Product product : products())
		{
			Insurance_type cls = null;
			try
			{
				List<Insurance_type> product_class = (List<Insurance_type>)product.get("Sparte");
				if (product_class.size() > 0)
				{
					cls = product_class.get(0);
					// Only a product's first class counts, and one already in the list is not
					// added again; any failure while reading a product is ignored.
					if (!classes.contains(cls))
					{
						if (cls != null)
							classes.add(cls);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		return classes;
	}

}
