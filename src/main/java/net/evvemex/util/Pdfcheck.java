/*
 * Command-line check of the PDFs in one directory: args[0] is the directory and args[1] the output
 * file. Each PDF is passed alone to PdfUtil.concatenate with that output file. Success prints OK;
 * an exception prints failed and records the path, and all recorded paths are printed at the end
 * as locked files.
 */
package net.evvemex.util;

import fad.util.PdfUtil;
import fad.util.io.Files;

import java.io.File;
import java.util.ArrayList;

public class Pdfcheck {

	public static void main(String[] args) {
		File outFile = null;
		File inpPath = null;
		ArrayList pdfPaths= new ArrayList();
		ArrayList loadedFiles=new ArrayList();
		
		// Both arguments are required; with fewer, this throws ArrayIndexOutOfBoundsException.
		inpPath=new File(args[0]);
		outFile=new File(args[1]);

		
		
		pdfPaths.clear();
		
		
		if (inpPath.isDirectory()) {
			String[] strPath = inpPath.list();
			
			for (int i=0;i<strPath.length;i++) {
				
				File tempFile;
				tempFile=new File(args[0]+File.separatorChar+strPath[i]);
				if (tempFile.isFile()) {
					// The extension is compared case-insensitively, so PDF and pdf both match.
					if (Files.getExtension(args[0]+File.separatorChar+strPath[i]).equalsIgnoreCase("pdf")) {
						
					
					pdfPaths.add(args[0]+File.separatorChar+strPath[i]);
					try {
						PdfUtil.concatenate(outFile,pdfPaths);
						System.out.println((String)pdfPaths.get(0)+" OK");
					} catch (Exception e) {
						loadedFiles.add(pdfPaths.get(0));
						System.out.println((String)pdfPaths.get(0)+" failed");
						}
					// Clearing after each attempt keeps exactly one path in the list, which is why
					// index 0 names the current file.
					pdfPaths.clear();
					}
				}
			}
		}
		
		System.out.println("Ausgabe");
		System.out.println("documentDir : "+args[0]);
		System.out.println("document : "+args[1]);
		
		System.out.println("LOCKED FILES:");
		for (int i=0;i<loadedFiles.size();i++) {
			System.out.println(loadedFiles.get(i));
		}
		
		
	}

}
