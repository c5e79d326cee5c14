/*
 * Transfer record document that gets its attachments ready before a ui transformation. When a view
 * shows it and it is not yet read, it sets the "Read" flag. For each Document child it copies
 * revision 1 from INTimeMachine into a temp file once per TM_identifier, caching the path in
 * tempfiles_map. For the "preview_document" template it passes the chosen document's temp path as
 * "preview_doc_path". get also serves two computed keys, person_full_name and vertragsnummer,
 * derived by XPath from the Transfer XML.
 */
package ima.controller;

import fad.app.error.Error_support;
import fad.lang.Types;
import fad.timemachine.INTimeMachine;
import fad.util.io.Files;

import galteza.text.Strings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;

import ixrerix.XML_element;
import ixrerix.XML_node;

public class Transfer extends IMA_managed_document
{
	/**
	 * Created on first use under the prefix "transfers", then reused by every Transfer instance.
	 */
	private static File TEMPDIR;
	/**
	 * Maps each TM_identifier to an absolute temp path. The containsKey check skips copying again
	 * on later transforms of the same instance.
	 */
	public HashMap<String, String> tempfiles_map = new HashMap<String, String>();
	
	public Transfer()
	{
	}
	
	
	@Override
	public boolean on_pre_transform( Managed_transformation_chain tChain,
	                                 Abstract_document source_document, Map<Object, Object> parameters, boolean for_view )
	{
		super.on_pre_transform( tChain, source_document, parameters, for_view );
		
		if ( source_document.is_view() && !is_read() )
		{
			flag_document( "Read", true, false );
		}
		
		if ( source_document instanceof Managed_ui_document )
		{
			String template_id = ( (Managed_ui_document) source_document ).getTemplateId();
			
			try
			{
				if ( TEMPDIR == null )
				{
					TEMPDIR = Files.createTempDir( "transfers" );
				}
				
				List<XML_node> xpath = xpath( "Document" );
				for ( XML_node xml_node : xpath )
				{
					String tm_identifier = xml_node.xpath_text( "TM_identifier" );
					
					if ( !tempfiles_map.containsKey( tm_identifier ) )
					{
						String tm_type = xml_node.xpath_text( "Type" );
						
						String name = xml_node.xpath_text( "Name" );
						
						// The type argument is "inex." plus the Type text, e.g. Type "pdf" gives
						// "inex.pdf".
						File revision = INTimeMachine.getInstance().getRevision( tm_identifier, "inex." + tm_type, 1 );
						
						// Each document gets its own subdirectory, so two documents with the same
						// Name do not overwrite each other. deleteOnExit runs in reverse order of
						// registration, so the file is removed before its directory.
						File tempdoc_dir = java.nio.file.Files.createTempDirectory( TEMPDIR.toPath(), "doc" ).toFile();
						tempdoc_dir.deleteOnExit();
						
						File tempfile = new File( tempdoc_dir, name );
						fad.util.io.Files.copyFile( revision, tempfile );
						
						tempfile.deleteOnExit();
						
						tempfiles_map.put( tm_identifier, tempfile.getAbsolutePath() );
					}
				}
				
			}
			catch ( IOException e )
			{
				// An IO failure is reported and stops the remaining copies, but the preview step
				// still runs and true is returned.
				Error_support.report( e );
			}
			
			if ( template_id.equals( "preview_document" ) )
			{
				String selected_document = xpath_text( "Temp/selected_document" );
				// An empty selection or the literal "empty" falls back to the
				// Document/TM_identifier value.
				String selected_document_id =
				                ( selected_document.isEmpty() || selected_document.equals( "empty" ) )
				                                ? xpath_text( "Document/TM_identifier" )
				                                : xpath_text( "Temp/selected_document" );
				
				// This is null when the identifier was never copied, e.g. after an IO failure, and
				// null is then put as the parameter.
				String temppath = tempfiles_map.get( selected_document_id );
				
				parameters.put( "preview_doc_path", temppath );
				
			}
			
		}
		
		return true;
	}
	
	
	@Override
	public Object get( String key )
	{
		switch ( key )
		{
			case "person_full_name":
				return person_full_name();
			case "vertragsnummer":
				return vertragsnummer();
			default:
				return super.get( key );
		}
	}
	
	public String person_full_name()
	{
		// Takes the first Person or Company child. A Company yields its Name, a Person yields the
		// joined name parts.
		XML_element user_elem = xpath_elem( "*[name() = ('Person', 'Company')]" );
		
		if ( user_elem == null )
		{
			return null;
		}
		
		if ( user_elem.getName().equals( "Company" ) )
		{
			return company_name();
		}
		else
		{
			// Empty parts become null and are skipped, e.g. title "", first name "A", last name
			// "B" gives "A B".
			return galteza.text.StringBuilder.separator( " " ).skipNull()
			                .join( Strings.emptyToNull( person_title() ), Strings.emptyToNull( person_firstname() ), Strings.emptyToNull( person_lastname() ) );
		}
	}
	
	private String vertragsnummer()
	{
		String vsnr = xpath_text( "/Transfer/Contract/VSNR" );
		String status = xpath_text( "/Transfer/Contract/Status" );
		
		String prefix;
		if ( !status.isEmpty() )
		{
			// A status of "ACTIVE" and VSNR "123" give "Active: 123". An empty status gives
			// "Vertrag: 123", and an empty VSNR gives the suffix "Unbekannt".
			prefix = status.substring( 0, 1 ).toUpperCase() + status.substring( 1 ).toLowerCase() + ": ";
		}
		else
		{
			prefix = "Vertrag: ";
		}
		
		String suffix = !vsnr.isEmpty() ? vsnr : "Unbekannt";
		return prefix + suffix;
	}
	
	private String person_firstname()
	{
		return xpath_val( "/Transfer/Person/Vorname" );
	}
	
	
	private String person_lastname()
	{
		return xpath_val( "/Transfer/Person/Name" );
	}
	
	
	private String person_title()
	{
		return xpath_val( "/Transfer/Person/Titel" );
	}
	
	
	private String company_name()
	{
		return xpath_val( "/Transfer/Company/Name" );
	}
	
	private boolean is_read()
	{
		return Types.bool( get( "Read", true ) );
	}
}
