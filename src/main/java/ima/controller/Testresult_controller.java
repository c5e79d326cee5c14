/*
 * Creates and serves test result documents over web requests, storing each new one under
 * "/db/ima/Testresult/<current millis>.xml". create_document(req) loads an optional base
 * Testresult named by route parameter 0 and passes it to create_document(req, data). That method
 * picks the source: an XML request body, an XML file named by the "file" query parameter, or
 * otherwise an empty document built from the testresult config. When a base Testresult was given,
 * it is recorded in the inherited documents map under the new document's id. Request and response
 * are kept in inherited fields, set by the three-argument constructor or by on_index.
 */
package ima.controller;

import fad.util.io.Files;
import fad.web_engine.Web_engine_base;

import java.io.File;
import java.util.HashMap;
import java.util.Optional;

import managed_data.Invalid_document_id_error;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_ui_document;

import net.evvemex.ima.IMA_CRUD_controller_base;
import net.evvemex.xml.om.types.Testresult;

import wt_kit.Web_request;
import wt_kit.Web_response;

import ixrerix.XML_element;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class Testresult_controller<T extends Contract> extends IMA_CRUD_controller_base<T>
{
	
	public Testresult_controller( Web_engine_base web_engine_base )
	{
		super( web_engine_base );
	}
	
	/**
	 * Binds the request and response up front, as on_index(req, resp) does, so code running before
	 * on_index still sees them.
	 */
	public Testresult_controller( Web_engine_base web_engine_base, Web_request req, Web_response response )
	{
		super( web_engine_base );
		this.request = req;
		this.response = response;
	}
	
	@Override
	protected Managed_ui_document ui_document( String name )
	{
		// Every ui document built by this controller goes through the two-argument overload with
		// the "dialog_web" variant.
		return ui_document( name, "dialog_web" );
	}
	
	@SuppressWarnings("unchecked")
	protected T create_testresult( XML_element data )
	{
		long time = System.currentTimeMillis();
		// For example, millis 1700000000000 gives "/db/ima/Testresult/1700000000000.xml", so two
		// calls in the same millisecond produce the same id.
		String name_of_document = String.format( "/db/ima/Testresult/%s.xml", time );
		
		Managed_configuration config = Managed_configuration.config_by_path( "evvemex/ima/testresult/1.1/config.xml" );
		
		try
		{
			Managed_document_id doc_id = new Managed_document_id( name_of_document );
			// The absolute id is written into the element before it becomes the root, so the
			// stored XML carries its own id.
			data.attr_val( "id", doc_id.absolute_id() );
			T new_result = (T) config.create( doc_id );
			new_result.put_default_parameters( new HashMap<String, String>() );
			// The supplied element replaces the root before setChanged and assign, so what is
			// assigned is the new content marked as modified.
			new_result.xml_root_element( data );
			new_result.setChanged();
			new_result.assign();
			
			return new_result;
		}
		catch ( Managed_exception e )
		{
			// Managed_exception is checked, so it is rethrown unchecked and the caller sees no
			// document.
			throw new RuntimeException( e );
		}
		
	}
	
	public T create_result( Testresult data )
	{
		
		Managed_configuration config = Managed_configuration.config_by_path( "evvemex/ima/testresult/1.1/config.xml" );
		
		long time = System.currentTimeMillis();
		
		try
		{
			@SuppressWarnings("unchecked")
			T new_report = (T) config.create( create_document_id( String.valueOf( time ) ) );
			
			new_report.turn_into( Managed_document.StateType.RICH );
			new_report.assign();
			
			return new_report;
		}
		catch ( Managed_exception e1 )
		{
			throw new RuntimeException( e1 );
		}
		
	}
	
	@Override
	protected Managed_stylesheet render_stylesheet()
	{
		return new Managed_stylesheet( "evvemex/ima/share/comparison/xsl/comparison.xsl" );
	}
	
	@Override
	protected String base_name()
	{
		return "testresult";
	}
	
	@Override
	protected T create_document( Web_request req )
	{
		
		try
		{
			String base_id = req.route_param( 0 );
			// A null route parameter means no base document. A load failure or a loaded document
			// that is not a Testresult ends in a RuntimeException.
			return create_document( req, base_id == null ? null : (Testresult) Managed_context.getDefaultContext().load( base_id ) );
		}
		catch ( Throwable e )
		{
			throw new RuntimeException( e );
		}
	}
	
	public T create_document( Web_request req, Testresult data )
	{
		try
		{
			XmlDocument tree = null;
			// Only a POST whose Content-Type ends in "xml", such as "application/xml", reads the
			// body. A missing header counts as "", and an empty body leaves tree null.
			if ( ( req.header_value( "Content-Type" ).orElse( "" ).endsWith( "xml" ) && ( req.method() == Web_request.Method.POST ) ) )
			{
				String body = req.body();
				if ( !body.isEmpty() )
				{
					tree = Xml.load( body, Xml.DocumentType.JAXP_TREE );
				}
			}
			else
			{
				Optional<String> file_param = request().query_param( "file" );
				
				if ( file_param.isPresent() )
				{
					File file = new File( file_param.get() );
					// The file is loaded only if it lies under the working directory and exists.
					// Otherwise tree stays null and create_result is used instead.
					if ( Files.is_sub_directory( new File( "" ), file ) && file.exists() )
					{
						tree = Xml.load( file, Xml.DocumentType.JAXP_TREE );
					}
				}
			}
			T create_testresult = tree != null ? create_testresult( tree ) : create_result( data );
			
			// The base data is kept under the new document's id.
			if ( data != null )
				documents.put( create_testresult.id(), data );
			
			return create_testresult;
		}
		catch ( Throwable e )
		{
			throw new RuntimeException( e );
		}
	}
	
	@Override
	protected Managed_document_id create_document_id( String name_of_document )
	{
		
		try
		{
			String name = String.format( "/db/ima/Testresult/%s.xml", name_of_document );
			
			return new Managed_document_id( name );
		}
		catch ( Invalid_document_id_error e )
		{
			throw new RuntimeException( e );
		}
	}
	
	@Override
	protected void submit_values( Managed_ui_document xhtml_doc )
	{
		this.request().query_param( "action" );
		super.submit_values( xhtml_doc );
	}
	
	@Override
	protected Object on_index( Web_request req, Web_response resp )
	{
		// Stored before delegating, because the no-argument on_index uses the fields rather than
		// parameters.
		request = req;
		response = resp;
		
		return on_index();
	}
	
	@Override
	protected Object on_index()
	{
		return super.on_index();
	}
	
}
