/*
 * Runs a command through "cmd /c" and blocks until its image name no longer appears in the Windows
 * tasklist output. The launchers wait 5 seconds so the process can start, then poll trovaprocesso
 * once a second. Any exception is printed and the call returns.
 */
package it.dornetro.ibs.classes.lib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IBSRuntime {
public static void ShellAndWait(String file) {
	ShellAndWait(file,false);
}

public static void ShellAndWaitProg(String file){ ShellAndWaitProg(file,false);}
/**
 * The process name is taken from the whole command string, so arguments are not removed as they
 * are in ShellAndWait.
 */
public static void ShellAndWaitProg(String file,boolean nascondi)
{
	try
	{
		
		String filename = new File(file).getName();

		Runtime.getRuntime().exec("cmd /c "+file);
			
		Thread.sleep(5000);
		while ( trovaprocesso(filename)) {
			Thread.sleep(1000);
			System.gc();
		}
	}
	catch (Exception e)
	{
		System.out.println("[x06A] Errore: " + e.getMessage());
	}
}

public static void ShellAndWait(String file,boolean nascondi)
{
	
	
	try 
	{
		
		//separo il programma dal suo percorso per poter controllare se è presente in memoria sotto processi
		file = file.trim();
		// Only the text before the first space is matched, e.g. "C:\\app\\run.exe /q" gives
		// "run.exe".
		String name = file.split(" ")[0];

		String filename = new File(name).getName();

		Runtime.getRuntime().exec("cmd /c "+file);
			
		Thread.sleep(5000);
		while ( trovaprocesso(filename)) {
			Thread.sleep(1000);
			System.gc();
		}
	}
	catch (Exception e)
	{
		System.out.println("[x06A] Errore: " + e.getMessage());
	}
}



/**
 * Returns false when tasklist cannot be read, because no rows are collected.
 */
public static boolean trovaprocesso(String name)
{
  String proc;
  boolean trovato = false;
  
  List<String> lista = new ArrayList<String>();
	
  StringBuffer sb = new StringBuffer();

  try 
  {
    Process tasklist = Runtime.getRuntime().exec("tasklist");
    BufferedInputStream in = new BufferedInputStream(tasklist.getInputStream());
    
    int numbytes;
    byte[] buffer = new byte[1000];
    while( (numbytes = in.read(buffer))!= -1) 
    {
      sb.append(new String(buffer, 0, numbytes));
    }        
  } 
  catch (IOException ioe) 
  {
    System.out.println("IOException: impossibile accedere alla lista dei processi");
  }

  String[] righe = sb.toString().split("\\n");

  // The first three lines, a blank line, the header and the separator, are skipped. Each remaining
  // row must be at least 25 characters long, since the image-name column is cut from its first 25
  // characters and compared trimmed and case-insensitively.
  for (int i = 3; i < righe.length ; i++) 
  { 
    lista.add(righe[i].substring(0,25));
  }
  
	Iterator<String> iter = lista.iterator();
  
  while (iter.hasNext()) 
  {  
    proc = iter.next().toString();
    if (proc.toLowerCase().trim().equals(name.toLowerCase().trim()))
    {
      trovato = true;
    }
  }
  
  return trovato;
}

}
