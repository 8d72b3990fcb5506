/*
 * Exercises a PKCS#11 token through the jcryptoki wrapper. It loads the asepkcs module and prints
 * library, slot and token details. It then logs in as user and finds or creates an RSA key pair
 * labelled "Test new Key", then signs and verifies a fixed message with it. Calls follow the
 * PKCS#11 order: initialize, open session, login, key lookup or generation, sign, verify, logout,
 * close, finalize, detach.
 */
package it.dornetro.IBSignLib.test;

import com.cryptware.jcryptoki.Cryptoki;
import com.cryptware.jcryptoki.CryptokiAttribute;
import com.cryptware.jcryptoki.CryptokiInfo;
import com.cryptware.jcryptoki.CryptokiObject;
import com.cryptware.jcryptoki.Key;
import com.cryptware.jcryptoki.Mechanism;
import com.cryptware.jcryptoki.PrivateKey;
import com.cryptware.jcryptoki.RSAPrivateKey;
import com.cryptware.jcryptoki.RSAPublicKey;
import com.cryptware.jcryptoki.Session;
import com.cryptware.jcryptoki.SessionInfo;
import com.cryptware.jcryptoki.Slot;
import com.cryptware.jcryptoki.SlotInfo;
import com.cryptware.jcryptoki.SlotList;
import com.cryptware.jcryptoki.Token;
import com.cryptware.jcryptoki.TokenInfo;
import com.cryptware.jcryptoki.X509Certificate;

import java.util.ArrayList;
import java.util.List;

public class TestJCryptoki {
    public static void main(String[] args)
    {
        Cryptoki cryptoki = new Cryptoki();
        cryptoki.attach("asepkcs");
        // A non-zero return is a PKCS#11 error code; the program prints it and stops before any
        // slot is touched.
        int ret = cryptoki.initialize(true);
        if (ret != 0)
        {
            System.out.println("Error " + ret);
            return;
        }
        CryptokiInfo info = cryptoki.getInfo();
            System.out.println(info.getLibDescription());				
            System.out.println(info.getLibVersion());				
            System.out.println(info.getVersion());				
            System.out.println(info.getManufacturerID());				
            SlotList slots = cryptoki.getActiveSlots();
            Slot slot;
            // With no active slot, it falls back to waitForSlotEvent and uses the slot that call
            // returns.
            if (slots.size() == 0)
                slot = cryptoki.waitForSlotEvent(0);
            else
                slot = slots.get(0);				
            SlotInfo slotInfo = slot.getInfo();
            System.out.println(slotInfo.getDescription());				
            System.out.println(slotInfo.getFirmwareVersion());				
            System.out.println(slotInfo.getHardwareVersion());				
            System.out.println(slotInfo.getManufacturerID());                   
            if (slot.isTokenPresent())
            {
            Token token = slot.getToken();
            TokenInfo tokenInfo = token.getInfo();
            System.out.println(tokenInfo.getLabel());				
            System.out.println(tokenInfo.getFirmwareVersion());				
            System.out.println(tokenInfo.getHardwareVersion());				
            System.out.println(tokenInfo.getManufacturerID());				
           // 6 = serial session | read/write session
           Session session = token.openSession(6, null, null);
            SessionInfo sessionInfo = session.getInfo();
            System.out.println(sessionInfo.getSlotID());
            System.out.println(sessionInfo.getState());
            // User type 1 is CKU_USER in PKCS#11; any non-zero result is reported as a wrong PIN
            // and ends the run.
            int nRes = session.login(1, "YOUR_PIN");
            if(nRes != 0){
                System.out.println("Wrong PIN");
                return;
            }
            RSAPrivateKey privateKey;
            RSAPublicKey publicKey;
            // PKCS#11 attributes: 0 = CKA_CLASS, 256 = CKA_KEY_TYPE, 3 = CKA_LABEL
            ArrayList<CryptokiAttribute> template = new ArrayList<CryptokiAttribute>();
            // Class 3 is CKO_PRIVATE_KEY and key type 0 is CKK_RSA, so only RSA private keys with
            // this label match, which is why each result can be cast to PrivateKey.
            template.add(new CryptokiAttribute(0, 3));
            template.add(new CryptokiAttribute(256, 0));
            template.add(new CryptokiAttribute(3, "Test new Key"));
            List<CryptokiObject> objects = session.getObjects().find(template, 10);
            for (CryptokiObject object : objects)
            {
                PrivateKey key = (PrivateKey)object;
                System.out.println(key.getLabel());				
                System.out.println(key.getID());				
            }
            if(objects.size() != 0){
                // When several keys share the label, the last one found is used for signing.
                privateKey =(RSAPrivateKey) objects.get(objects.size() - 1);
                System.out.println(privateKey.getLabel());
                template = new ArrayList<CryptokiAttribute>();
                // The same label and key type with class 2, CKO_PUBLIC_KEY, selects the matching
                // public key; the first match is used for verification.
                template.add(new CryptokiAttribute(0, 2));
                template.add(new CryptokiAttribute(256, 0));
                template.add(new CryptokiAttribute(3, "Test new Key"));

                List<CryptokiObject> pubKeys = session.getObjects().find(template, 10);
                publicKey = (RSAPublicKey)pubKeys.get(0);
                template = new ArrayList<CryptokiAttribute>();
                // Class 1 is CKO_CERTIFICATE with no other filter, so every certificate object the
                // search returns is listed, whatever its label.
                template.add(new CryptokiAttribute(0, 1));
                objects = session.getObjects().find(template, 10);
                if(objects.size() < 1){
                    System.out.println("Certificate not found");
                }else{
                    for (CryptokiObject object : objects)
                    {
                        X509Certificate cert = (X509Certificate)object;
                        System.out.println(cert.getLabel());
                        System.out.println(new String(cert.getID()));
                        System.out.println(new String(cert.getSubject()));
                    }
                }
            }else{
                // No key with the label exists, so a new pair is generated. In PKCS#11 terms, 1 is
                // CKA_TOKEN (stored on the token), 2 is CKA_PRIVATE and 258 is CKA_ID. 289 is
                // CKA_MODULUS_BITS, set to 1024, and 290 is CKA_PUBLIC_EXPONENT, set to 65537.
                ArrayList<CryptokiAttribute> templatePub = new ArrayList<CryptokiAttribute>();
                templatePub.add(new CryptokiAttribute(0, 2));
                templatePub.add(new CryptokiAttribute(1, true));
                templatePub.add(new CryptokiAttribute(2, false));
                templatePub.add(new CryptokiAttribute(3, "Test new Key"));
                templatePub.add(new CryptokiAttribute(258, "1"));				
                templatePub.add(new CryptokiAttribute(289, 1024));
                templatePub.add(new CryptokiAttribute(290, 65537));
                ArrayList<CryptokiAttribute> templatePri = new ArrayList<CryptokiAttribute>();
                templatePri.add(new CryptokiAttribute(0, 3));
                templatePri.add(new CryptokiAttribute(1, true));
                templatePri.add(new CryptokiAttribute(2, true));
                templatePri.add(new CryptokiAttribute(3, "Test new Key"));
                templatePri.add(new CryptokiAttribute(258, "1".getBytes()));						
                // Mechanism 0 is CKM_RSA_PKCS_KEY_PAIR_GEN; the returned array is read as the
                // public key at index 0 and the private key at index 1.
                Key[] keys = session.generateKeyPair(new Mechanism(0, null), templatePub, templatePri);
                privateKey = (RSAPrivateKey)keys[1];
                publicKey = (RSAPublicKey)keys[0];
            }
             // Mechanism 6 is CKM_SHA1_RSA_PKCS, so the token hashes the message with SHA-1 before
             // signing; signInit must precede sign, and verifyInit must precede verify with the
             // same mechanism.
             nRes = session.signInit(new Mechanism(6, null), privateKey);
            byte[] signature = session.sign("ciao ciao".getBytes());
            nRes = session.verifyInit(new Mechanism(6, null), publicKey);
            nRes = session.verify("ciao ciao".getBytes(), signature);
            // Prints the return code of verify; 0 is CKR_OK, meaning the signature matched.
            System.out.println(nRes);
            session.logout();
            session.close();
        }		
        // Runs whether or not a token was present, releasing the module after any session has been
        // closed.
        cryptoki.finalize(null);
        cryptoki.detach();
    }
}
