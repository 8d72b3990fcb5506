/*
 * Static helpers for a desktop program: SWT file and folder pickers, array and map utilities, DOM
 * tree walking, marker-delimited text extraction, merging properties files, host address lookup,
 * random codes, `-key=value` argument parsing, recursive file listing and deletion, and a Windows
 * restart script. The only shared state is the static `uppercase` flag, which `extract` and
 * `extractpluri` read to case-fold their markers. `getParameters` builds on
 * `StringArrayToLinkedHashMap`, `randomCode` builds on `str_shuffle`, and `getFile` and `DelDir`
 * recurse into themselves.
 */
package it.dornetro.ibs.library;

import it.dornetro.ibs.classes.lib.IBSFile;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("rawtypes")
public class Tools {	
	
	/**
	 * When true, `extract` and `extractpluri` upper-case their start and end markers; otherwise
	 * they lower-case them. The searched text is never case-folded, so markers match only text
	 * already in that case.
	 */
	static public boolean uppercase=false;
	/**
	 * Returns the chosen folder, or the `folder` argument unchanged if the dialog is cancelled.
	 */
	public static String cercaCartella(String folder){
		
		 DirectoryDialog dialog = new DirectoryDialog (new Shell());
		 String platform = SWT.getPlatform();
		 // An empty `folder` starts the dialog at the filesystem root: `C:\` on the `win32` and
		 // `wpf` platforms, `/` elsewhere.
		 dialog.setFilterPath(folder.equals("")?((platform.equals("win32") || platform.equals("wpf")) ? "C:\\" : "/"):folder);
	     String path = dialog.open();
	     if(path != null) {
	    	return path;
	     }else	return folder;
		
	}
	/**
	 * Returns the selected path, or an empty string when the dialog is cancelled.
	 */
	public static String cercaFile(String [] ext){
		
		FileDialog dial = new FileDialog(new Shell(),4608);
		dial.setFilterExtensions(ext);
		String ret = dial.open();		    
		if (ret != null) {
		   
		    return ret;
		    
		}
		return "";
	}
	
	/**
	 * Joins the `toString()` of each element with a trailing newline, and also prints each element
	 * to stdout prefixed by its index.
	 */
	public static String print_r(Object[] arr){
		String str = "";
		for(int i=0; i<arr.length; i++){
			str += arr[i].toString() +"\n";
			System.out.println( i + "---------->" + arr[i].toString() );
		}
		return str;
	}
	
	/**
	 * Compares with `equals` called on each element, stopping at the first match.
	 */
	public  static boolean inArray(Object[] arr,Object obj){
		boolean has = false;
		for(int i=0;i<arr.length;i++){
			if(arr[i].equals(obj)){
				has = true;
				break;
			}
			
		}
		
		return has;
	}
	public  static boolean inArray(ArrayList<?> arr,Object obj){
		boolean has = false;
		for(int i=0;i<arr.size();i++){
			if(arr.get(i).equals(obj)){
				has = true;
				break;
			}
		}
		
		return has;
	}
	
	/**
	 * Builds `SER-` plus the admin name plus a timestamp down to milliseconds, so two calls within
	 * the same millisecond give the same code.
	 */
	public static String newCodiceServer(String nameAdmin){
		String nome = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssS");
		nome = format.format(new Date());
		nome="SER-"+nameAdmin+nome;
		
		return nome;
	}
	
	/**
	 * Same timestamp scheme as `newCodiceServer`, but with the caller's prefix and no `SER-`.
	 */
	public static String newNameMetodo(String extMetodo){
		String nome = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssS");
		nome = format.format(new Date());
		nome=extMetodo+nome;
		
		return nome;
	}
	
		
		/**
		 * Searches only the direct children of `node` and returns the first one whose name equals
		 * `key`, or null if none does.
		 */
		public static org.w3c.dom.Node getNode(String key,org.w3c.dom.Node node){
			for(int i=0;i<node.getChildNodes().getLength();i++){
				if(node.getChildNodes().item(i).getNodeName().equals(key)){
					return node.getChildNodes().item(i);
					
				}
			}
			return null;
		}
		
		
		
		/**
		 * Walks the subtree depth-first, printing each element's name and, when non-blank, the
		 * value of its first child.
		 */
		public static void printNodeInfo(org.w3c.dom.Node currentNode){
			  short sNodeType = currentNode.getNodeType();
			  if (sNodeType == org.w3c.dom.Node.ELEMENT_NODE){
			   String sNodeName = currentNode.getNodeName();
			   String sNodeValue = Tools.searchTextInElement(currentNode);
			   System.out.println("Elemento: " + sNodeName);
			   if (sNodeValue != null && !sNodeValue.trim().equalsIgnoreCase("")){
			    System.out.println("Contenuto: " +sNodeValue);
			   }
			   System.out.print("\n");
			  }
			 
			  int iChildNumber = currentNode.getChildNodes().getLength();
			  if (currentNode.hasChildNodes()){
			   NodeList nlChilds = currentNode.getChildNodes();
			   for (int iChild=0; iChild<iChildNumber; iChild++){
			    printNodeInfo(nlChilds.item(iChild));
			   }
			  }
			 }
		 
		 /**
		  * Reads only the first child; per DOM, an element or other non-text first child has a
		  * null value, so the result can be null. A node with no children yields an empty string.
		  */
		 public static String searchTextInElement(
				  org.w3c.dom.Node elementNode){
				  String sText = "";
				  if (elementNode.hasChildNodes()) {
				   org.w3c.dom.Node nTextChild = elementNode.getChildNodes().item(0);
				   sText = nTextChild.getNodeValue();
				  }
				  return sText;
				 }
		 
		/**
		 * Returns every block between `iniz` and `fine`, in order. Example: `<a>x</a><a>y</a>`
		 * with markers `<a>` and `</a>` gives `[x, y]`.
		 */
		public static ArrayList<String> extractpluri(String cont,String iniz,String fine){
			  ArrayList<String> arr = new ArrayList<String>();

			  
			  if(Tools.uppercase){
				  iniz=iniz.toUpperCase();
				  fine=fine.toUpperCase();
			  }else{
				  iniz=iniz.toLowerCase();
				  fine=fine.toLowerCase();
			  }
			  int pos1,pos2=-1;
			  // Each pass cuts the found block and both markers out of `cont`, so the next
			  // `indexOf` reaches the following occurrence and the loop ends once no start marker
			  // is left.
			  while(cont.indexOf(iniz)!=-1){
				  pos1 = cont.indexOf(iniz);
				  pos2 = cont.indexOf(fine, pos1+iniz.length());
				  String blocco = "";
				  blocco=cont.substring(pos1+iniz.length(),pos2);
				  // Turns literal backslash-r-backslash-n escape text into real line breaks.
				  blocco = blocco.replace("\\r\\n","\r\n");
				  blocco = blocco.replace("\\n\\r","\n\r");
				  arr.add(blocco);
				  cont = cont.substring(0, pos1) + cont.substring(pos2+fine.length());
			  }
			  return arr;
		  }
		
		/**
		 * Takes the text from just after the first `iniz` up to the first `fine`. It throws
		 * `IndexOutOfBoundsException` when either marker is absent.
		 */
		public static String extract(String cont,String iniz,String fine) throws IndexOutOfBoundsException{
		  if(Tools.uppercase){
			  iniz=iniz.toUpperCase();
			  fine=fine.toUpperCase();
		  }else{
			  iniz=iniz.toLowerCase();
			  fine=fine.toLowerCase();
		  }
		  int pos1=-1,pos2=-1;
		  if((pos1 = cont.indexOf(iniz)) != -1 && (pos2 = cont.indexOf(fine)) !=-1){
			  String blocco = "";
			  blocco=cont.substring(pos1+iniz.length(),pos2);
			  blocco = blocco.replace("\\r\\n","\r\n");
			  blocco = blocco.replace("\\n\\r","\n\r");
			  return blocco;
		  }
		  else{
			  
			  throw new IndexOutOfBoundsException("Indice fuori dai limiti ["+iniz+"-"+fine+"]"); 
		  }
	  }
	 
	 /**
	  * Read errors are printed and swallowed, so a missing file yields an empty `Properties`
	  * object.
	  */
	 public static  Properties loadProperty(String filepath){
	    	Properties properties = new Properties ();
	    	
	    	try {
	    		FileInputStream propertyStream = null;
	    		propertyStream = new FileInputStream(filepath);
	    		if ( propertyStream!=null ){
	    			 properties.load( propertyStream );          
	    		}
	    		propertyStream.close();
	    	}
	    
	    	catch (Exception e){
	    		e.printStackTrace();
	    	}
	    	return properties;
	    }
	    
	    /**
	     * Merges into the existing file rather than overwriting it: keys already in the file are
	     * kept, and keys in `prop` replace or add to them.
	     */
	    public static void saveProperty(Properties prop,String filename) throws IOException{ 
			File f = new File(filename);
			Properties properties = new Properties ();
			if(!f.exists()){
				// Creates any missing parent directories before the empty file is created.
				new File(f.getParent()).mkdirs();
			
				f.createNewFile();
			}else{
				FileInputStream propertyStream = null;
	    		propertyStream = new FileInputStream(filename);
	    		if ( propertyStream!=null ){
	    			 properties.load( propertyStream ); 
	    			 propertyStream.close();
	    		}
	    		
			}
			 Enumeration<Object> elem =  prop.keys();
		     while (elem.hasMoreElements()) {
		       	   // Each key is cast to `String`, so a `prop` holding a non-String key throws
		       	   // `ClassCastException`.
		       	   String key = (String) elem.nextElement();
		       	   String value = prop.getProperty(key);
		       	   properties.setProperty(key, value);
		        }
			FileOutputStream out = new FileOutputStream(filename);
		    properties.store(out, null);
		    out.close();
		}
	    
	    public static String IP() throws UnknownHostException{
	    	return InetAddress.getLocalHost().getHostAddress();
	    }
	    
	    /**
	     * Looks up the network interface bound to the local host address and formats each hardware
	     * byte as two upper-case hex digits with no separator. Bytes 0x0A and 0xFF give `0AFF`. It
	     * returns an empty string when the interface reports no hardware address.
	     */
	    public static String MACIP() throws Exception{
	    	InetAddress ip = InetAddress.getLocalHost();
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			byte[] mac = network.getHardwareAddress();
			String macAddress="";
			if(mac!=null){
				for(int i = 0;i <mac.length; i++) {
					
						macAddress += String.format("%02X", mac[i]);
					
				}
			}
	        return macAddress;

	    }
	    
	    /**
	     * Shuffles the alphabet, which has no `I` or `O`, then appends characters at indices from
	     * `nextInt(m)`, which range from 0 to m-1, until the code reaches `lunghezza` characters.
	     */
	    public static String randomCode(int lunghezza){
	    	String c = str_shuffle("ABCDEFGHJKLMNPQRSTUVWXYZ1234567890");
	    	int m = c.length()-1;
	    	String cod = "";
	    	Random rand  = new Random(System.currentTimeMillis()*1000000);
	    	int index;
	    	while(cod.length()<lunghezza){
	    		index = rand.nextInt(m);
	    		cod+=c.charAt(index);
	    	}
	    	return cod;
	    }
	    
	    /**
	     * Removes random characters one at a time from the list until it is empty, so each input
	     * character appears exactly once in the output.
	     */
	    public static String str_shuffle(String input) {
	        List<Character> characters = new ArrayList<Character>();
	        for(char c : input.toCharArray()) {
	            characters.add(c);
	        }
	        StringBuilder output = new StringBuilder(input.length());
	        while(characters.size()!=0) {
	            int randPicker = (int)(Math.random()*characters.size());
	            output.append(characters.remove(randPicker));
	        }
	        return output.toString();
	    }
	    
	    /**
	     * Writes a batch script to `pathBatch` and launches it through `cmd`.
	     */
	    public static void BatchRiavvio(String pathProg,String pathBatch,String nomeProg) throws IOException, InterruptedException{
	    	
	    	String txt = "";
	    	txt += "@echo Attesa chiusura programma in corso...\n";
	    	txt += "@echo off\n";
	    	txt += ":RITENTA\n";
	    	// `find` sets errorlevel 0 while the image is still listed, so neither `IF` jumps and
	    	// control falls into `OP1`, which loops back. Errorlevel 1, meaning not found, jumps
	    	// to `OP2`.
	    	txt += "tasklist /FI \"IMAGENAME eq "+nomeProg+"\" | find /i \""+ nomeProg +"\">nul\n";
	    	txt += "IF ERRORLEVEL 2 GOTO OP1\n";
	    	txt += "IF ERRORLEVEL 1 GOTO OP2\n";
	    	txt += ":OP1\n";
	    	txt += "goto RITENTA\n";
	    	txt += ":OP2\n";
	    	txt += "cls\n";
	    	// The window title is the program name without `.exe`; the program is started from
	    	// `pathProg`.
	    	txt += "START \""+nomeProg.replace(".exe", "")+"\" \""+pathProg+File.separator+nomeProg+"\"\n";
	    	txt += "exit";
	    	IBSFile.file_put_contents(pathBatch, txt.getBytes(),false);
	    	
	    	Runtime.getRuntime().exec ("cmd /c START \"RiavvioProgramma\" \""+pathBatch+"\"");
	    }
	    
	    /**
	     * Null elements become empty strings instead of throwing.
	     */
	    public static String[] objToStringArray( Object[] obj ){
	    	String[] result = new String[obj.length ];
	    	for(int i=0;i<result.length;i++)
	    		result[i] = (obj[i]==null)?"":obj[i].toString();
	    	
	    	
	    	return result;
	    }

	   /**
	    * Returns a new map whose iteration order is ascending by value. `Collections.sort` is
	    * stable, so entries with equal values keep the order of the source map's entry set.
	    */
	   public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map)
	    {
	        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>( map.entrySet() );
	        Collections.sort( list, new Comparator<Map.Entry<K, V>>()
	        {
	            public int compare( Map.Entry<K, V> o1, Map.Entry<K, V> o2 )
	            {
	                return (o1.getValue()).compareTo( o2.getValue() );
	            }
	        } );

	        Map<K, V> result = new LinkedHashMap<K, V>();
	        for (Map.Entry<K, V> entry : list)
	        {
	            result.put( entry.getKey(), entry.getValue() );
	        }
	        return result;
	    }

	   	/**
	   	 * Starts at index 1, skipping `args[0]`.
	   	 */
	   	public static LinkedHashMap<String,String> StringArrayToLinkedHashMap(String[] args){
			return StringArrayToLinkedHashMap(args,1);
		}
	    
	    /**
	     * A later duplicate key overwrites the earlier one.
	     */
	    public static LinkedHashMap<String,String> StringArrayToLinkedHashMap(String[] args,int i){
			// each argument has the form "-key=value"; the leading character is dropped from the key
			LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
			for(;i<args.length;i++){
				// Only the text before the second `=` is kept as the value: `-a=b=c` gives key `a`
				// and value `b`. An argument without `=` throws `ArrayIndexOutOfBoundsException`.
				String[] block = args[i].split("=");
				map.put(block[0].substring(1),block[1]);
			}
			return map;
		}
		
		public static String getParameters(String[] args,String param){
			return getParameters(args,param,1);
		}
		
		/**
		 * Returns null when `param` is absent. Keys are compared without their leading character,
		 * so pass `port` to match `-port=80`.
		 */
		public static String getParameters(String[] args,String param,int i){
			LinkedHashMap<String,String> map = StringArrayToLinkedHashMap(args,i);
			if(map.containsKey(param))	return map.get(param);
			else	return null;
		}
		
		/**
		 * Returns a new array one element longer; the caller's array is left unchanged.
		 */
		public static String[] addToArray(String[] src,String val){
			String[] tmp = new String[src.length+1];
			System.arraycopy(src, 0, tmp, 0, src.length);
			tmp[src.length]=val;
			src = tmp; tmp=null;
			return src;
		}
		public static Object[] addToArray(Object[] src,Object val){
			Object[] tmp = new Object[src.length+1];
			System.arraycopy(src, 0, tmp, 0, src.length);
			tmp[src.length]=val;
			src = tmp; tmp=null;
			return src;
		}
		/**
		 * Returns null if the dialog is cancelled. An empty `folder` uses the same platform root
		 * default as `cercaCartella`.
		 */
		public static String saveFileInFolder(String folder, String filename) {
			FileDialog dialog = new FileDialog(new Shell(),SWT.SAVE);
	        dialog.setFilterExtensions(new String [] {"*.*"});
	        String platform = SWT.getPlatform();
	        dialog.setFilterPath(folder.equals("")?((platform.equals("win32") || platform.equals("wpf")) ? "C:\\" : "/"):folder);
	        dialog.setFileName(filename);
	        return dialog.open();
		}
		/**
		 * Returns an empty string when the clipboard is empty, holds no text, or the read fails.
		 */
		public static String getClipBoard(){
			String text = "";
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Clipboard clipboard = toolkit.getSystemClipboard();
			Transferable clipboardContent = clipboard.getContents(null);
			if ((clipboardContent != null) && (clipboardContent.isDataFlavorSupported(DataFlavor.stringFlavor))){
				try{
					text = (String) clipboardContent.getTransferData(DataFlavor.stringFlavor);
				}catch (Exception ex){
				  ex.printStackTrace();
				}
			}
			return text;
		}
		
		/**
		 * The result is sized one shorter than `src`, so exactly one element must equal `obj`. No
		 * match overflows `tmp`, and each further match leaves a trailing null.
		 */
		public static Object[] removeFromArray(Object[] src,Object obj) {
			Object[] tmp = new Object[src.length-1];
			int j=0;
			for(int i=0;i<src.length;i++){
				if(!src[i].equals(obj)){
					tmp[j]=src[i]; j++;
				}
			}
			src=tmp; tmp=null;
			return src;
		}
		
		/**
		 * Collects files from the whole directory tree under `path`. An empty `ext` accepts every
		 * file; otherwise it is compared against the lower-cased name, so it must itself be lower
		 * case to match.
		 */
		public static File[] getFile(String path,String ext) throws IOException{

			File[] files = new File(path).listFiles();
			File[] fileOK = new File[0];
			
			for (int i=0;i<files.length;i++) {
			    
			    File f = files[i];
			    if(f.isFile()){
			    	
			    	if(ext.equals("") || f.getName().toLowerCase().endsWith(ext)){
			    		File[] tmp = new File[fileOK.length+1];
			    		System.arraycopy(fileOK, 0, tmp, 0, fileOK.length);
			    		tmp[fileOK.length]=f;
			    		fileOK=tmp; tmp=null;
			    	}			    	
			    }else{
			    	if(f.getName().equals(".") || f.getName().equals("..")){
			    		
			    	}else{
			    		// Results from each subdirectory are appended after the files already
			    		// gathered at this level.
			    		File[] fileDir = Tools.getFile(f.getCanonicalPath(),ext);
			    		File[] tmp = new File[fileOK.length+fileDir.length];
			    		System.arraycopy(fileOK, 0, tmp, 0, fileOK.length);
			    		System.arraycopy(fileDir, 0, tmp, fileOK.length, fileDir.length);
			    		fileOK=tmp; tmp=null;
			    	}
			    }
			}
			return fileOK;
		}
		
		/**
		 * Deletes the contents depth-first and stops, returning false, at the first item that
		 * cannot be removed, leaving the rest in place. A plain file goes straight to `delete`.
		 */
		public static boolean DelDir(File dir) {
		    if (dir.isDirectory()) {
		        String[] contenuto = dir.list();
		        for (int i = 0; i < contenuto.length; i++) {
		            boolean success = Tools.DelDir(new File(dir, contenuto[i]));
		            if (!success) {
		                return false;
		            }
		        }
		    }

		    // La directory è vuota, puo' essee cancellata
		    return dir.delete();
		}
	
	
	
	
}
