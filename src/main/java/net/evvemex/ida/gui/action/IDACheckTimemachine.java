/*
 * Checks, for every managed "Document" entity, whether the time machine holds a file for each
 * revision the document lists, and reports the counts on standard output and in a message dialog.
 * doExecute fetches the documents and hands fresh lists to checkDocs, which fills them, then
 * derives the available count as revisions minus missing ones. The tm field is set in doExecute
 * before checkDocs reads it, so checkDocs relies on that order. The static helpers walk a
 * directory tree of time-machine files directly, and main runs repairLastChange on a fixed
 * directory.
 */
package net.evvemex.ida.gui.action;

import fad.app.impl.dialog.Message_dialog;
import fad.swingXt.action.Swing_action_base;
import fad.timemachine.INTimeMachine;
import fad.util.Assert;
import fad.util.LogUtils;
import fad.util.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_exception;
import managed_data.Managed_fetch_request;

import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;

public class IDACheckTimemachine extends Swing_action_base {
	
	/**
	 * Assigned from the default managed context on each doExecute run and read by checkDocs, so it
	 * is null before the first run.
	 */
	private INTimeMachine tm;

	public IDACheckTimemachine() {
		super();
		
		this.setActionCommand("cmd_check_timemachine");
	}

	@Override
	protected boolean doExecute() {
		System.out.println("#####################################");
		System.out.println("#### check timemachine documents ####");
		System.out.println("#####################################");
		
		tm = Managed_context.getDefaultContext().getTimemachine();
		
		Managed_fetch_request.ManagedDocumentFetchRequest documentRequest = 
				new Managed_fetch_request.ManagedDocumentFetchRequest<Managed_document>("Document");

		// If the fetch throws, docs stays null, the error dialog is shown and the action returns
		// false; an empty list instead reaches the "no entities" dialog and returns true.
		List<Managed_document> docs = null;
		
		try {
			docs = documentRequest.execute();
		} catch (Managed_exception e) {
			Message_dialog dialog = new Message_dialog("Timemachine-Check fehlgeschlagen", "Fehler beim Sammeln der Archiv-Dokumente", LogUtils.ERROR.intValue());
			dialog.show();
		}
		
		if (docs == null)
			return false;
		
		List<XML_node> revisions = new ArrayList<>();
		List<XML_node> revisionsMissing = new ArrayList<>();
		List<Managed_document> docsWithPaper = new ArrayList<>();
		
		if (docs.size() != 0) {

			checkDocs(docs, docsWithPaper, revisions, revisionsMissing);
				
			// revisionsMissing only ever receives nodes that were also added to revisions, so this
			// is never negative; for example 10 revisions with 3 missing gives "7".
			String revisionAvailable = Integer.toString(revisions.size() - revisionsMissing.size());				

			String consoleText = ""; 
			consoleText += "\n";
			consoleText += "+++ document meta files                       : " + docs.size() + "\n"; 
			consoleText += "+++ documents that refer to papers            : " + docsWithPaper.size() + "\n";
			consoleText += "### revisions                                 : " + (revisions.size()) + "\n";
			consoleText += "### revisions with available timemachine doc  : " + revisionAvailable + "\n";
			consoleText += "### revisions with missing timemachine doc    : " + revisionsMissing.size();
	 
			System.out.println(consoleText);
			
			String text = ""; 
			text += "<b>Archiv/Journal Dokumente: </b> " + docs.size() + "<br/>";
			text += "<b>- davon Dokumente die auf Server-Papers verweisen: </b> " + docsWithPaper.size() + "<br/>";
			text += "<b>Revisionen gesamt (Server-Papers ausgeschlossen): </b> " + revisions.size() + "<br/>";
			text += "<b>Revisionen mit zugehörigem Dokument: </b> " + revisionAvailable + "<br/>";
			text += "<b>Revisionen mit vermisstem Dokument: </b> " + revisionsMissing.size();
			
			Message_dialog dialog;
			
			if (revisionsMissing.size() != 0)
				dialog = new Message_dialog("Timemachine-Check Ergebnis:", text, LogUtils.INFO.intValue());
			else 
				dialog = new Message_dialog("Timemachine-Check Ergebnis:", text, LogUtils.INFO.intValue());
			
			dialog.show();
			
		} else {
			Message_dialog dialog = new Message_dialog("Timemachine-Check nicht möglich", "Es existieren keine Dokument-Entitäten", LogUtils.INFO.intValue());
			dialog.show();	
		}
		
		return true;
	}
	
	/**
	 * Fills the three lists passed in: every revision node goes into revisions, and those whose
	 * file does not exist also go into revisionsMissing. A document with a non-empty Paper is only
	 * added to docsWithPaper, so its revisions are not counted at all.
	 */
	private void checkDocs(List<Managed_document> docs, List<Managed_document> docsWithPaper, List<XML_node> revisions, List<XML_node> revisionsMissing) {
		
		for(Managed_document doc : docs) {
			String fileId = doc.getId();
			String fileType = doc.xpath_val("/*/FileType");
			// Only Completion is trimmed; FileType and Paper are compared exactly as read.
			String completed = doc.xpath_val("/*/Completion").trim();
			String paper = doc.xpath_val("/*/Paper");
			
			Boolean isCompleted = false;
			String timemachineType;
			
			if (completed.equals("yes"))
				isCompleted = true;
			
			// A completed document uses "cpl"; otherwise a FileType such as "docx" gives
			// "ext.docx", and an empty FileType falls back to "pdf".
			if (isCompleted) {
				timemachineType = "cpl";
			} else {
				if (!fileType.equals(""))
					timemachineType = "ext." + fileType;
				else
					timemachineType = "pdf";
			}
			
			System.out.println("+++++++++++++ doc (" + timemachineType + "): " + fileId + " (" + doc.description() + ")");
			
			List<XML_node> docRevisions;
		
			// timemachine_documents referring to papers will not be checked.
			if (paper.equals("")) {
				docRevisions = doc.xpath("/*/Revisions/Revision");
				
				for (XML_node revision : docRevisions) {
					revisions.add(revision);
					String revisionIndex = revision.xpath_text("@revision");
					int timemachineRevisionIndex;
					
					// A revision without a revision attribute is looked up as revision 1; a
					// non-numeric value makes parseInt throw NumberFormatException, which nothing
					// here catches, so the whole run ends.
					if ("".equals(revisionIndex)) {
						timemachineRevisionIndex = 1;
					} else {
						timemachineRevisionIndex = Integer.parseInt(revisionIndex);
					}
					
					File timemachine_doc = tm.getRevision(fileId, timemachineType, timemachineRevisionIndex);
					
					if (timemachine_doc.exists()) {
						System.out.println("# revision " + revisionIndex + ": timemachine document available.     OK");
					} else {
						revisionsMissing.add(revision);
						System.out.println("# revision " + revisionIndex + ": timemachine document not available. MISSING");
					}
				}		
				
			} else {
				docsWithPaper.add(doc);
			}
		}
	}
	
	/**
	 * Recursively collects every entry below dir, directories as well as files, into a HashSet, so
	 * the order is unspecified. Any entry that is not a regular file is descended into. listFiles
	 * returns null for a path that is not a readable directory, which makes the loop throw
	 * NullPointerException.
	 */
	public static Collection<File> listFileTree(File dir) {
	    Set<File> fileTree = new HashSet<File>();

	    for (File entry : dir.listFiles()) {
	        fileTree.add(entry);
	        
	        if(!(entry.isFile())) {
	            fileTree.addAll(listFileTree(entry));
	        }
	    }
	    
	    return fileTree;
	}
	
	/**
	 * For each file below dir, rewrites a lastChange attribute whose first ten characters form a
	 * day.month.year date into year-month-day order, keeping the time part, so dd.mm.yyyy hh:mm:ss
	 * becomes yyyy-mm-dd hh:mm:ss. The file is then written back in ISO-8859-15.
	 */
	private static void repairLastChange(String dir) {
		
		Collection<File> entrys = listFileTree(new File(dir));
		
		for (File f : entrys) {
			
			try {
				
				if (f.isFile()) {
				
					String file = Files.readFile(f);
					// replaceAll changes every occurrence of the text UTF-8 in the file, not only
					// the one in the XML declaration.
					file = file.replaceAll("UTF-8", "ISO-8859-15");
	
					XmlDocument xDoc;
					xDoc = Xml.load(file, Xml.DocumentType.JAXP_TREE);
	
					if (xDoc != null) {
					
						String lastChangeString = xDoc.xpath_text("/*/@lastChange");
						// A lastChange shorter than ten characters makes substring throw; the
						// catch below handles it and the loop moves on to the next entry.
						String dateString = lastChangeString.substring(0, 10);
						
						Pattern pattern = Pattern.compile("^[0-9]{1,2}\\.[0-9]{1,2}\\.[0-9]{4}$");
				        Matcher matcher = pattern.matcher(dateString);
				        
				        String id = xDoc.xpath_text("/*/@id");
				        System.out.println(id);
				
				        if(matcher.find()) {
				        	
				        	System.err.println("found wrong date format: " + lastChangeString);
						
							// Fixed offsets: characters 6 to 9 are the year, 3 to 4 the month, 0
							// to 1 the day, and the time is taken from characters 11 to 18 of the
							// full value.
							String newDate = dateString.substring(6, 10) + '-' + dateString.substring(3, 5) + '-' + dateString.substring(0, 2);
							newDate += " " + lastChangeString.substring(11, 19);
							
							xDoc.attr_val("lastChange", newDate);
							
							f.delete();
							
							if(!f.exists()) 
							   f.createNewFile();
							   
				 			FileOutputStream os = new FileOutputStream(f);
							// Encoded as ISO-8859-15, matching the encoding name substituted into
							// the text before parsing.
							os.write(xDoc.serialize().getBytes("ISO-8859-15"));
							os.flush();
							os.close();
				        } else {
				        	System.out.println("date format correct for: " + lastChangeString);
				        }
					}
				}
				  
			} catch(Exception err) {
				// Any exception for one entry is only passed to Assert.debug, and the separator in
				// finally is printed for every entry, directories included.
				Assert.debug(err);
			} finally {
				System.out.println("===========================================");
			}
		}
	}
	
	/**
	 * Copies each matching time-machine directory to a sibling path whose last segment joins its
	 * first two "$"-separated parts with "+", then deletes the original; for example a last
	 * segment "ab$cd" becomes "ab+cd". Only directories whose absolute path is exactly 107
	 * characters long are considered.
	 */
	private static void repairTMFolders(String dir) {
		
		Collection<File> entrys = listFileTree(new File(dir));
		System.out.println(entrys.size());
		
		for (File f : entrys) {
			
			String path = f.getAbsolutePath();
			
			if (f.isDirectory() && path.length() == 107) {
	        	       		
				Pattern pattern = Pattern.compile("timemachine/[^/]*/\\$db\\$/ima\\$/Docu/ment/\\$[^/]{3}/[^/]{1}\\$");
		        Matcher matcher = pattern.matcher(path);

		        if(matcher.find()) {
			        // Splitting on "/" assumes forward-slash separators, the same assumption the
			        // pattern above makes.
			        String[] splitPath = path.split("/");
			        
			        String out = "";
			        for (int i = 0; i < splitPath.length; i++) {
			        	if (i < splitPath.length-1)
			        		out += splitPath[i] + "/";
			        	else {
							String[] splitFolderName = splitPath[i].split("\\$");
							out += splitFolderName[0] + "+" + splitFolderName[1];
			        	}
			        }
			        
			        File folder = new File(out);
			        
			        try {
						// Each IOException is only printed; a failed copy skips the delete of the
						// old folder.
						Files.copyDirectory(f, folder);
					} 
			        catch (IOException e) {
						System.err.print("Failed to copy timemachine directory to new correct path with '+' as device id delimiter.");
						e.printStackTrace();
						continue;
					}
			        
			        try {
						Files.delete_directory(f);
					} 
			        catch (IOException e) {
						System.err.print("Failed to delete old timemachine folder with '$' as device id delimiter");
						e.printStackTrace();
					}
			        
		        }
	    	}
			
		}
	}
	
	public static void main(String args[]) throws InterruptedException {
		String dir = "/Users/exampleuser/Library/Application Support/Invers/IMA/timemachine/xml/$db$/ima$";
		repairLastChange(dir);
	}

}
