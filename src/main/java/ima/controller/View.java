package ima.controller;

import fad.app.IView;
import fad.app.impl.Application;
import fad.swingXt.fuml.Grammar;
import fad.swingXt.fuml.elm.Fetch_request_data_provider_node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_context;
import managed_data.Managed_data_model;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Query_persistent_store;

import net.evvemex.ida.gui.Managed_app_view;
import net.evvemex.ima.gui.page.ImaPageDescriptor;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class View extends IMA_managed_document
{
	public static View app_view()
	{
		try
		{
			
			// A failed load becomes a RuntimeException. A document that is not a View fails at the
			// cast.
			return (View) Managed_context.getDefaultContext().load( "/db/ima/Config/view.xml" );
		}
		catch ( Managed_exception e )
		{
			throw new RuntimeException( e );
		}
	}
	
	@Override
	protected boolean on_pre_transform( Managed_transformation_chain tchain, Abstract_document source_document,
	                                    Map<Object, Object> parameters, boolean for_view )
	{
		try
		{
			List<XML_node> xpath_elements = xpath( "/*/Views/View" );
			
			// Every branch below adds exactly one number, so index i in counts matches the i-th
			// View element.
			List<Integer> counts = new ArrayList<>( xpath_elements.size() );
			
			for ( int i = 0; i < xpath_elements.size(); i++ )
			{
				XML_element elm = (XML_element) xpath_elements.get( i );
				
				String name = elm.attr_val( "name" );
				String nr = elm.attr_val( "nr" );
				String type = elm.attr_val( "type" );
				
				if ( "count".equals( type ) )
				{
					// The name attribute is the bean name of an ImaPageDescriptor, and nr is
					// handed to its model as the "view" parameter.
					ImaPageDescriptor bean = (ImaPageDescriptor) Application.getInstance().getBean( name );
					IView pv = bean.main_view_descriptor().createView(null);
					
					{
						( (Managed_app_view) pv ).model_document().turn_into( Managed_document.StateType.RICH );
						( (Managed_app_view) pv ).model_document().putParameter( "view", nr );
						( (Managed_app_view) pv ).model_document().transform( true );
						// The model is transformed before the ui, so the ui's query reflects the
						// "view" parameter.
						Managed_ui_document ui_document = ( (Managed_app_view) pv ).ui_document();
						ui_document.transform( true );
						
						String query = ui_document.xpath_val( "//query" );
						
						// A non-empty query takes priority, and its count is the size of the
						// resource set from the default persistent store.
						if ( !query.isEmpty() )
						{
							
							int num = (int) ( (Query_persistent_store) Managed_context.getDefaultContext()
							                                .getDefaultPersistentStore() ).queryResourceSet(
							                                query ).getSize();
							counts.add( num );
						}
						else
						{
							XML_element fetch_request_elem = ui_document.xpath_elem( "//FetchRequestDataProvider" );
							
							if ( fetch_request_elem != null )
							{
								Managed_ui_document.Managed_processor mp = ( (Managed_app_view) pv ).markup_processor();
								
								Fetch_request_data_provider_node frdp_node =
								                new Fetch_request_data_provider_node( fetch_request_elem,
								                                Grammar.FetchRequestDataProvider, mp );
								
								// Instantiating the node builds the data model, whose fetch
								// request is then executed and its result size counted.
								frdp_node.instantiate();
								
								Managed_data_model data_model = (Managed_data_model) frdp_node.object();
								Managed_fetch_request fr = (Managed_fetch_request) data_model.fetch_request().get();
								
								int num = fr.execute().size();
								counts.add( num );
							}
							else
							{
								counts.add( 0 );
							}
							
						}
					}
				}
				else
				{
					counts.add( 0 );
				}
			}
			
			parameters.put( "counts", counts );
			
		}
		catch ( Exception e )
		{
			// An exception is only printed. Since "counts" is put after the loop, a failure
			// anywhere leaves no counts parameter, and super still runs.
			System.out.println( e );
		}
		
		return super.on_pre_transform( tchain, source_document, parameters, for_view );
	}
	
}
