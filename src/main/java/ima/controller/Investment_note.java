/*
 * Investment note document that opens its own UI document and builds a transformation chain of a
 * check step, an optional load-old-notes step and a cost generation step. The on_redeploy flag,
 * set from outside, steers that chain: it switches off cost generation and changes the tree type
 * each step produces. Before each transform, the relation names of the related customer that are
 * allowed for the person configuration go into the model map. get supplies fixed category and type
 * values and a title built from the Anlass field.
 */
package ima.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import galteza.text.Strings;

import managed_data.Abstract_document;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_configuration;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Xsl_transformation_chain_element;

import ixrerix.Xml;

public class Investment_note
 extends IMA_managed_document
   implements Related_person_supplier,
              Customer_supplier 
{ 
  /**
   * The chain steps read this flag through methods each time they are asked, rather than copying
   * it when the chain is built.
   */
  private boolean on_redeploy = false;

  public void set_on_redeploy ( boolean b )
  {
     on_redeploy = b;
  }

  private boolean on_redeploy () { return on_redeploy; }

  public Managed_ui_document create_ui_document ( String id, Map<Object, Object> model )
    throws Managed_exception
  {
     return create_ui_document ( null, id, model );
  }
  
  @Override public Managed_ui_document create_ui_document ( Managed_ui_document owner, String id, Map<Object, Object> model )
    throws Managed_exception
  {
    return new Investment_note_ui_document ( id, owner, this, ima_history_mgr(), model );
  }

  /**
   * relationship_names is put into the map only when a related person exists; without one the key
   * is left as it was.
   */
  @Override protected boolean on_pre_transform ( Managed_transformation_chain tray, Abstract_document source_document, Map<Object, Object> map, boolean is_intermediate )
  {
    Optional<Customer> related_person_opt = related_person();
    if (related_person_opt.isPresent())
    {
      Collection<String> name_list = new ArrayList<>();
      Managed_configuration config = related_person_opt.get().configuration();
      for (ManagedRelationDescription descr : config.getRelationInfos())
          if (descr.configAllowed("evvemex/ima/person/1.2/config.xml"))
             name_list.add ( descr.getName() );

      map.put ( "relationship_names", name_list );
    }

    return super.on_pre_transform ( tray, source_document, map, is_intermediate );
  }

  protected boolean load_old_notes_xsl_enabled()
  {
    // True when a Kunde reference exists and /Note/Temp/OldNotes has no child element yet.
    return xpath_bool ( "exists(/Note/References/Reference[@relation='Kunde']) and not(/Note/Temp/OldNotes/*)" );
  }

  protected boolean generate_costs_xsl_enabled ()
  { 
    return !on_redeploy(); 
  }

  @Override protected Managed_transformation_chain create_default_transformation_chain ()
  {
     return create_default_transformation_chain ( new Managed_transformation_chain ( this ) );
  }

  protected Managed_transformation_chain create_default_transformation_chain ( Managed_transformation_chain chain )
  {
     Managed_configuration config = configuration();
     Managed_stylesheet check_template = config.getTemplate ( "check" );
     Managed_stylesheet load_old_notes_template = config.getTemplate ( "load_old_notes" );
     Managed_stylesheet generate_costs_template = config.getTemplate ( "generate_costs" );

     chain.add ( new Xsl_transformation_chain_element ( check_template )
        {
          @Override public Xml.DocumentType document_result_type ()
          {
             // This parses as (enabled || !on_redeploy) ? TINY_TREE : JAXP_TREE. The check step
             // therefore yields a JAXP tree only on redeploy while old-note loading is disabled,
             // for example once OldNotes is filled.
             return load_old_notes_xsl_enabled() 
                 || (!on_redeploy()) ? Xml.DocumentType.TINY_TREE 
                                     : Xml.DocumentType.JAXP_TREE;
          }
        }
     );

     // The load-old-notes step is added only when its template is configured, and it runs only
     // while load_old_notes_xsl_enabled holds.
     if (load_old_notes_template != null)
        chain.add (  
          new Xsl_transformation_chain_element
                ( 
                  load_old_notes_template,
                  ( trans_scope ) -> load_old_notes_xsl_enabled()
                )
          {
            @Override public Xml.DocumentType document_result_type ()
            {
               return on_redeploy() ? Xml.DocumentType.JAXP_TREE : Xml.DocumentType.TINY_TREE;
            }
          }
        );
    
     // Cost generation is skipped on redeploy and always produces a JAXP tree.
     chain.add ( new Generate_costs_transformation_chain_element
                        ( 
                           generate_costs_template,
                           ( trans_scope ) -> generate_costs_xsl_enabled()
                        )
        {
          @Override public Xml.DocumentType document_result_type ()
           {
            return Xml.DocumentType.JAXP_TREE;
           }
        }
     );

     return chain;
  }

  @Override public Object get  ( String rel_name )
  {
    switch ( rel_name )
    {
       case "category":
       case "type":

         return "Investment";

       case "Titel":

         String anlass = Strings.nullToEmpty(xpath_val ( "/Note/Anlass" ));
         String orig_titel = xpath_val ( "/Note/Titel" );        
         // The prefix is 25 characters long and substring(24) keeps its colon, so 'Dokumentation
         // Investment: X' with Anlass 'Y' becomes 'Y: X'. Without Anlass a prefixed title is kept
         // as it is; an unprefixed title with Anlass becomes 'Anlass: title'.
         return  orig_titel.startsWith ( "Dokumentation Investment:" ) && !anlass.isEmpty() ?  anlass + orig_titel.substring ( 24 ) : orig_titel.startsWith ( "Dokumentation Investment:" ) ? orig_titel : !anlass.isEmpty() ? anlass + ": " + orig_titel : orig_titel;
         
    }

    return super.get ( rel_name );
  }

  @Override public Optional<Customer> customer()
  {
     Optional<Customer> related_person_opt = related_person();
     if (related_person_opt.isPresent())
     {
       Customer customer = related_person_opt.get();
       return Optional.of ( customer );
     }
     else
       return Optional.empty();
  }

  @Override public Optional<Customer> related_person()
  { 
     // The first entry of the Kunde list is taken; an empty list or a non-list value gives an
     // empty Optional.
     if (get ( "Kunde" ) instanceof List)
     {
       for (Object o : (List<?>) get ( "Kunde" ))
         return Optional.of((Customer) o);     
     }

     return Optional.empty ();
  }

  @Override public String entity_caption () 
  {
     // Uses NoteType as the caption, renaming Anfrage to Anforderung.
     String note_type_caption = xpath_val ( "/Note/NoteType" );
     if (note_type_caption.equals("Anfrage"))
         note_type_caption = "Anforderung";

     return note_type_caption;
  }
}
