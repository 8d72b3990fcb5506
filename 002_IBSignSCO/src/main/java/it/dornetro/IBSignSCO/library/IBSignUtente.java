/*
 * Holds one user's account data and round-trips it through an encrypted text form. saveUtente
 * writes the fields into Properties, encrypting the password on its own, and then encrypts the
 * whole stored text. The String constructor reverses both steps. Permissions are kept as a
 * character array read and written by position, and isAttivo checks password expiry from InitPass
 * and GiorniScadenza.
 */
package it.dornetro.IBSignSCO.library;

import it.dornetro.ibs.classes.lib.IBSString;
import it.dornetro.ibs.library.StringEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class IBSignUtente {

	private String nome="";
	private String user="";
	private String password="";
	private String email="";
	private String cod="";
	/**
	 * Holds one flag per position, with '1' meaning granted; any other character reads as not
	 * granted.
	 */
	private char[] trustee=new char[20];
	private Date InitPass=null;
	private int GiorniScadenza=0;
	private String Serials="";
	
	public IBSignUtente(String cod, String nome, String user, String password) {
		this.cod=cod;
		this.nome=nome;
		this.user=user;
		this.password=password;
		this.trustee=IBSString.toLen("0", 20).toCharArray();
		this.InitPass=new Date();
	}
	
	public IBSignUtente(String dati) throws StringEncrypter.EncryptionException, UnsupportedEncodingException, IOException, ParseException {
		StringEncrypter enc=new StringEncrypter("des");
		Properties prop=new Properties();
		prop.load(new ByteArrayInputStream(enc.decrypt(dati).getBytes("UTF-8")));
		// A missing cod, nome, user or Serials key leaves that field null. A missing trustee key
		// throws NullPointerException, and a missing GiorniScadenza throws NumberFormatException.
		this.cod=prop.getProperty("cod");
		this.nome=prop.getProperty("nome");
		this.user=prop.getProperty("user");
		this.email=prop.getProperty("email", "");
		this.password=enc.decrypt(prop.getProperty("password"));
		this.trustee=prop.getProperty("trustee").toCharArray();
		this.GiorniScadenza=Integer.parseInt(prop.getProperty("GiorniScadenza"));
		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
		// Only the day is stored, so a reloaded InitPass is midnight of that day, and the expiry
		// that isAttivo computes moves to that midnight as well.
		this.InitPass=sdf.parse(prop.getProperty("InitPass"));
		this.Serials=prop.getProperty("Serials");
	}
	
	public String saveUtente() throws StringEncrypter.EncryptionException, IOException {
		StringEncrypter enc=new StringEncrypter("des");
		Properties prop=new Properties();
		prop.setProperty("cod", this.cod);
		prop.setProperty("nome", this.nome);		
		prop.setProperty("user", this.user);
		prop.setProperty("email", this.email);
		prop.setProperty("password", enc.encrypt(this.password));
		prop.setProperty("trustee", String.valueOf(this.trustee));
		prop.setProperty("GiorniScadenza", this.GiorniScadenza + "");	
		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
		prop.setProperty("InitPass", sdf.format(this.InitPass));
		prop.setProperty("Serials", this.Serials);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Properties rejects null values, so every field, including Serials, must be non-null
		// here.
		prop.store(out, null);
		return enc.encrypt(new String(out.toByteArray()));
	}
	
	public boolean getPermesso(int pos) {
		// pos must be less than the trustee length, or ArrayIndexOutOfBoundsException is thrown.
		if (trustee[pos]=='1')
			return true;
		else
			return false;
	}
	
	public void setPermesso(int pos, boolean permesso) {
		trustee[pos]=permesso?'1':'0';
	}
	
	public boolean isAttivo() {
		// Zero or negative days means the password never expires. With GiorniScadenza 30, the
		// expiry is InitPass plus 30 days, and the user stays active until that instant passes.
		if (GiorniScadenza>0) {
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(InitPass);
			calendar.add(Calendar.DAY_OF_MONTH, GiorniScadenza);
			Date scadenza=calendar.getTime();
	        return scadenza.after(new Date());		
		}
		return true; 
	};
	
	public String getNome() {
		return nome;
	}
	
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getCod() {
		return cod;
	}
	
	public void setCod(String cod) {
		this.cod = cod;
	}
	
	/**
	 * Returns the internal array itself, so changes made through it alter this user's permissions
	 * and what saveUtente writes.
	 */
	public char[] getTrustee() {
		return trustee;
	}
	
	public void setTrustee(char[] trustee) {
		this.trustee = trustee;
	}
	
	public Date getInitPass() {
		return InitPass;
	}
	
	public void setInitPass(Date initPass) {
		InitPass = initPass;
	}
	
	public int getGiorniScadenza() {
		return GiorniScadenza;
	}
	
	public void setGiorniScadenza(int giorniScadenza) {
		GiorniScadenza = giorniScadenza;
	}

	public String getSerials() {
		return Serials;
	}

	public void setSerials(String serials) {
		Serials = serials;
	}
}
