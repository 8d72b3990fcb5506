/*
 * Decodes a signature-verification result, held as a sum of power-of-two flags, into the names of
 * those flags. main fills the static list valori with thirteen flag values from 1 to 4096, and
 * returnProp reads that list, so the list must be filled before any decode. For the sample 3170 it
 * prints the masked value and then the decoded flag names, highest first.
 */
package it.dornetro.IBSignLib.test;

import com.cryptware.jdigitsign.DigitalSignatureException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

public class TestFirma {

	private static ArrayList<Integer> valori = new ArrayList<Integer>();
	public static void main(String[] args) throws DigitalSignatureException, IOException, CertificateException {
		
		valori.add(1);//VERIFIED_CERT_VALIDITY	0x01
		valori.add(2);//VERIFIED_SIGNED_ATTRIBUTE_CT	0x02
		valori.add(4);//VERIFIED_CRL	0x04
		valori.add(8);//VERIFIED_SIGNATURE	0x08
		valori.add(16);//VERIFIED_CERTIFICATE_CHAIN	0x10
		valori.add(32);//VERIFIED_SHA256	0x20
		valori.add(64);//VERIFIED_CERT_QUALIFIED	0x40 
		valori.add(128);//VERIFIED_CRL_LOADED	0x80
		valori.add(256);//VERIFIED_CRL_REVOKED	0x100
		valori.add(512);//VERIFIED_CRL_SUSPENDED	0x200
		valori.add(1024);//VERIFIED_SIGNED_ATTRIBUTE_MD	0x400
		valori.add(2048);//VERIFIED_SIGNED_ATTRIBUTE_SC	0x800
		valori.add(4096);//VERIFIED_CERT_SHA256	0x1000
		

		// 3170 = 2048 + 1024 + 64 + 32 + 2, so the decode lists SC, MD, CERT_QUALIFIED, SHA256 and
		// CT; 3170 & 50 prints 34, because of the bits in 50 (32, 16, 2) only 32 and 2 are set.
		int signVer = 3170;
		System.out.println(signVer & 50);
		String prop = returnProp(signVer);
		System.out.println(prop);
		
	}
	// Splits the verification value into its flags, from the highest down
	private static String returnProp(int val){
		ArrayList<Integer> arr = new ArrayList<Integer>();
		// Greedy subtraction over distinct powers of two picks exactly the set bits of any value
		// from 0 to 8191; a larger value leaves a remainder and throws below.
		for(int i = valori.size() - 1; i >= 0; i--){
			if(val >= valori.get(i)){
				val -= valori.get(i);
				arr.add(valori.get(i));
			}
			// Zero or negative input stops on the first pass with nothing collected, so it returns
			// an empty string instead of throwing.
			if(val <= 0){
				break;
			}
		}
		if(val > 0){
			throw new IllegalArgumentException("Valore verifica firma non valido");
		}
		String prop = "";
		for(int i=0 ; i < arr.size();i++){
			switch (arr.get(i)) {
				case 1:
					prop += "VERIFIED_CERT_VALIDITY \n";
					break;
				case 2:
					prop += "VERIFIED_SIGNED_ATTRIBUTE_CT \n";
					break;
				case 4:
					prop += "VERIFIED_CRL \n";
					break;
				case 8:
					prop += "VERIFIED_SIGNATURE \n";
					break;
				case 16:
					prop += "VERIFIED_CERTIFICATE_CHAIN \n";
					break;
				case 32:
					prop += "VERIFIED_SHA256 \n";
					break;
				case 64:
					prop += "VERIFIED_CERT_QUALIFIED \n";
					break;
				case 128:
					prop += "VERIFIED_CRL_LOADED \n";
					break;
				case 256:
					prop += "VERIFIED_CRL_REVOKED \n";
					break;
				case 512:
					prop += "VERIFIED_CRL_SUSPENDED \n";
					break;
				case 1024:
					prop += "VERIFIED_SIGNED_ATTRIBUTE_MD \n";
					break;
				case 2048:
					prop += "VERIFIED_SIGNED_ATTRIBUTE_SC \n";
					break;
				case 4096:
					prop += "VERIFIED_CERT_SHA256 \n";
					break;
				default:
					prop += "";
					break;
			}
		}
		return prop;
	}
	
}
