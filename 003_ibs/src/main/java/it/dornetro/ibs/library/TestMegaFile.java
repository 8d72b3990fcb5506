/*
 * Runs IBSMegaFile against a fixed .mfl path. It reads the block headers and prints the returned
 * table, calls ExtractRename into a destination folder, then reads the main header and prints each
 * key with its value. Each call returns a Long; a positive value is reported as success, and
 * anything else is printed after the error text.
 */
package it.dornetro.ibs.library;

import it.dornetro.ibs.classes.lib.IBSMegaFile;

import java.io.File;
import java.util.Enumeration;

public class TestMegaFile {
	public static String curDir = "";

	public static void main(String[] args) throws Exception {
		TestMegaFile sg = new TestMegaFile();

		String app = sg.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		// Takes the folder of the running code's location, turns %20 back into spaces and appends
		// a backslash.
		curDir = new File(app).getParent().replace("%20", " ")+"\\"; 
		curDir = "D:\\pippo\\";

		String filename="Y:\\CMix\\Work\\202A21550B000000000000000000\\202A21550B000000000000000000.mfl";
		String DestPath = "Y:\\fileprova\\extract\\";
		IBSMegaFile  megafile = new IBSMegaFile(filename);
		Long ret6 = megafile.ReadHeadersBlock();
		if (ret6>0)
	        System.out.println("Header blocchi megafile. letta correttamente");
	 else
		    System.out.println("Errore nella lettura dell'header dei blocchi del megafile"+"."+"---->"+ret6);

    System.out.println("====================================");
			    
			    // Row 0 is skipped, and each later row is printed cell by cell as row, column,
			    // value.
			    for (int i=1; i<megafile.getRETa().length;i++){
			    for (int j=0; j<megafile.getRETa()[i].length; j++) 
			    	 System.out.println(i+"--->"+j+"---->"+megafile.getRETa()[i][j]);
			    System.out.println("====================================");
	           }
			   
		Long ret7 = megafile.ExtractRename(DestPath,"bonifico_new.pdf", "bonifico.pdf",0, true, 2);	
		// A positive result is printed as the number of blocks extracted.
		if (ret7>0)
		    System.out.println(ret7+" blocchi megafile. exstratti correttamente");
		 else
			    System.out.println("Errore nell'estrazione dei blocchi del megafile"+"."+"---->"+ret7);
		
		
		Long ret8 = megafile.ReadHeader();
		if (ret8>0)
			System.out.println("Header megafile. letta correttamente");
		else
			System.out.println("Errore nella lettura dell'header del megafile"+"."+"---->"+ret8);

		Enumeration<String> keys = megafile.getDatiHeader().keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// The header map is fetched again for each key.
			System.out.println(key+"--------->"+megafile.getDatiHeader().get(key));
		}
	}
}
