/*
 * Finds inserted smart cards and pairs each with the PKCS#11 library named for its ATR in a
 * properties file. Active readers with a card present are read for their ATR in hex. The ATR is
 * looked up exactly, or by the '_' wildcard match, to get a library path, and reader names are
 * grouped by that path. Each library is then attached in turn, and an IBSSmartCard is built for
 * every present-token slot whose description equals a grouped reader name. The library is
 * finalized and detached again before the next one is attached.
 */
package it.dornetro.IBSignLib.classes;

import com.cryptware.jcryptoki.Cryptoki;
import com.cryptware.jcryptoki.CryptokiException;
import com.cryptware.jcryptoki.Slot;
import com.cryptware.jcryptoki.SlotList;
import com.cryptware.jcryptoki.TokenInfo;
import com.cryptware.jscapi.Reader;
import com.cryptware.jscapi.SmartCard;
import com.cryptware.jscapi.SmartCardManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IBSToken {	
	/**
	 * Keys are lowercase hex ATRs, possibly with '_' wildcards; the first comma-separated item of
	 * each value is the library path.
	 */
	Properties props = new Properties();
	Cryptoki cryptoki;
	SmartCardManager scman;
	
	/**
	 * An empty fileatr loads "atr.properties" from the working directory. A load failure is only
	 * printed, which leaves props empty so that no card matches.
	 */
	public IBSToken(Cryptoki cryptoki,String fileatr){
		try {
			this.cryptoki = cryptoki;
			scman = new SmartCardManager();
			if(fileatr.length() > 0)			
				props.load(new FileInputStream(fileatr));
			else
				props.load(new FileInputStream("atr.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static String getLibraryName(String lib){
		return lib.replace(".dll", "").replace(".so", "");
	}
	
	
	public ArrayList<IBSSmartCard> getAvaibleSmartCard() throws UnsatisfiedLinkError,CryptokiException{
		LinkedHashMap<String,ArrayList<String>> libList = new LinkedHashMap<String, ArrayList<String>>();
		SmartCard card; 
		String cryptokiPath;
		List<Reader> readerList = scman.getActiveReaders();
		for (Iterator<Reader> it = readerList.iterator(); it.hasNext();) {
			Reader currentReader = it.next();
			if (currentReader.isSmartCardPresent()) {
				System.out.println("Lettore inserito");
				cryptokiPath = "";
				card = currentReader.connect();
				System.out.println("Connessione al lettore OK");
				// BigInteger reads the bytes as a signed big-endian number. Leading zero nibbles
				// are dropped, so {0x3B, 0x8F} gives "3b8f" and {0x0A} gives "a".
				String  atr = new BigInteger(card.getATR()).toString(16).toLowerCase() ;
				System.out.println("ATR: " + atr);
				card.disconnect(false);
				
				
				// An exact key wins. Otherwise the first key that match accepts, in the Properties
				// iteration order, is used, and without any match the reader is skipped.
				if(!props.containsKey(atr)){
					// '_' in a configured ATR matches any character
					for (Object key : props.keySet()) {
				        if(IBSToken.match( atr,(String) key )){
				        	cryptokiPath = props.getProperty( (String) key );
				        	cryptokiPath = cryptokiPath.split(",")[0];
				        	break;
				        }   
				        
				    }
				}
				else
				{
					cryptokiPath = props.getProperty(atr);
		        	cryptokiPath = cryptokiPath.split(",")[0];
				}
				if(!cryptokiPath.equals("")){
					// remove and then put moves the library to the end of the insertion order, so
					// the library matched last is attached last.
					ArrayList<String> nomiLettori = (libList.get( cryptokiPath ) != null ? libList.get(cryptokiPath) : new ArrayList<String>());
					
					nomiLettori.add( currentReader.getName() );
					libList.remove(cryptokiPath);
					libList.put(cryptokiPath , nomiLettori);
				}
				
			}
			else
				System.out.println("Nessun lettore inserito");
		}
		
		ArrayList<IBSSmartCard> lettori = new ArrayList<IBSSmartCard>();
		
		if(libList.size()>0){
			Iterator<Map.Entry<String, ArrayList<String>>> iter = libList.entrySet().iterator();
			while (iter.hasNext()){
					Map.Entry<String, ArrayList<String>> entry = iter.next();
					
		    		String lib = entry.getKey();
		    		ArrayList<String> nomiLettori = entry.getValue();
		    		
		    		
					// Each library is attached, initialized and later detached once per call, no
					// matter how many readers use it.
					cryptoki.attach(getLibraryName(lib));
					int ret = cryptoki.initialize(true);
					if ( ret != 0 ) {
						System.out.println("Error " + ret );
						throw new CryptokiException(ret);
					}
					
					SlotList slots = cryptoki.getActiveSlots();
					
					if(slots.size() > 0){
						for(int i = 0; i<slots.size(); i++){
								Slot slot = slots.get(i);	
								if(slot.isTokenPresent()){					
									for(int j = 0;j < nomiLettori.size();j++){
										// Descriptions and reader names are compared trimmed and
										// case-insensitively. A matched name is removed, so each
										// reader name yields at most one card.
										if(slot.getInfo().getDescription().trim().toLowerCase().equals(nomiLettori.get(j).trim().toLowerCase())){
											IBSSmartCard sm = new IBSSmartCard(slot.getInfo().getDescription().trim(),cryptoki);
			
											sm.setToken(slot.getToken());
											TokenInfo tokenInfo = slot.getToken().getInfo();
											sm.setLabel(tokenInfo.getLabel());
											sm.setSerialNumber(tokenInfo.getSerialNumber());
											sm.setMaxPinLength(tokenInfo.getMaxPINLen());
											sm.setMinPinLength(tokenInfo.getMinPINLen());
											sm.setManufacturer(tokenInfo.getManufacturerID());
											sm.setModel(tokenInfo.getModel());
											// The stored slot is i, the position in the
											// active-slot list, and IBSFirma passes it to
											// openSession.
											sm.setSlot (i);
											sm.setLibrary(lib);
											lettori.add(sm);
											nomiLettori.remove(j);
											break;
										}
									}
									
								}
								
							}
						}
				
					cryptoki.finalize(null);
					cryptoki.detach();
		 		    
				}
			// Both returns give the same list, which is empty when no reader matched a slot.
			return lettori;
					
		}
	
		return lettori;

	}
	
	

	/**
	 * Lengths must be equal, and '_' in the configured key atr2 accepts any character, so "3b_f"
	 * matches "3b8f" but not "3b8f00".
	 */
	private static boolean match(String atr1,String atr2){
		if (atr1.length() == atr2.length()){
			for ( int i = 0; i < atr1.length(); i++ )
				if( atr1.charAt(i) != atr2.charAt(i) && atr2.charAt(i) != '_')
					return false;
			return true;
		}
		return false;
	}
}
