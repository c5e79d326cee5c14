/*
 * Gives access to an insurance type's linked products and suppliers, and compiles product
 * calculation stylesheets in the background. products() is the shared source: product_fixtures,
 * preload_products and suppliers all iterate it, and get exposes the supplier ids under the name
 * supplier_ids.
 */
package ima.controller;

import fad.util.Assert;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSL_transformer;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import galteza.text.Strings;

import managed_data.Managed_document;
import managed_data.Managed_meta_data;

public class Insurance_type
     extends IMA_managed_document
{
     /**
      * Entries of the Produkt relation that are not Product are logged through Assert.debug and
      * skipped, so they do not fail the whole set.
      */
     public Set<Product> products ()
     {
       Set<Product> ret = new HashSet<> ();
       List<Managed_document> list = (List<Managed_document>) get ( "Produkt" );

       for (Managed_document mdoc : list)
       try
       {
           ret.add ( (Product) mdoc );
       }
       catch ( Exception ex )
       {
           Assert.debug (  "Product cannot be loaded:" + mdoc);
           Assert.debug ( ex );
       }

       return ret;
     }

     private Set<Product> product_fixtures ()
     {
       Set<Product> ret = new HashSet<> ();
       for (Product product : products())
       {
           if (!product.id().is_fixture())
               continue;

           product.turn_into ( Managed_document.StateType.RICH );
           ret.add ( product );
       }
       return ret;
     }

     /**
      * Set after the first product whose stylesheet needs compiling has been submitted; once it is
      * true, preload_products returns at once. If no product needs compiling, it stays false and
      * every call scans again.
      */
     private boolean products_preloaded = false;

     void preload_products()
     {
       if (products_preloaded) return;

       for (Product product : products())
       try
       {
         Optional<Stylesheet> xsl_opt_super 
              = product.product_calculate_xsl ( ima_fixtures().get() );

         if (!xsl_opt_super.isPresent()) 
             continue;

         final XSL_transformer transformer = XSL_transformer.create ( xsl_opt_super.get() );
         // A transformer that reports no compile requirement is skipped; only the others get the
         // same call repeated on the executor.
         if (!transformer.compile_required()) continue; 
         
         executor_service().submit
           (
             () -> 
             {
               transformer.compile_required();
             }
           );
         products_preloaded = true;
       }
       catch ( Throwable ex )
       {
           // Any failure ends the preload, wrapped in an unchecked exception.
           throw new RuntimeException ( ex );
       }
     }

     @Override public Object get ( Managed_meta_data meta, boolean decode )
     {
        switch (meta.getName())
        {
          case "supplier_ids":
            Set<String> ids = new HashSet<>();
            for (Supplier supplier : suppliers())
                ids.add ( supplier.id().absolute_id() );
            return ids;
        }

        return super.get ( meta, decode );
     }
     /**
      * Starts from the type's own Anbieter list and adds the first supplier of each product that
      * is not already in it. Example: own [A] with products holding [A, B] and [C] gives [A, C].
      */
     private final List<Supplier> suppliers ()
     {
        List<Supplier> prod_suppliers = (List<Supplier>) get ( "Anbieter" );
        for (Product prod : products())
        {
          List<Supplier> suppliers = (List<Supplier>) prod.get ( "Anbieter" );
          if (suppliers.size() == 0) continue;

          Supplier supplier = suppliers.get(0);
          if (!prod_suppliers.contains (supplier))
            prod_suppliers.add ( supplier );
        }

        return prod_suppliers;
     }

     public Optional<CharSequence> abbrev ()
     {
       CharSequence abbrev = Strings.nullToEmpty((CharSequence)get("Kuerzel"));
       if (abbrev.length() == 0)
           return Optional.empty();
       else
           return Optional.of( abbrev );
     }
}
