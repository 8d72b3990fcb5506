/*
 * Provides static logging and error notification. writeError turns a throwable's message and stack
 * trace into text and passes it to writeLog, which appends a timestamped line to a file and
 * renames the file once it grows past maxLengthLogFile. writeMail sends a notice through
 * IBSEmailer unless inDebug is set. sendErrorMail posts an error report through IBSHttp.callUrl.
 * pathFileLog is shared by the whole process and must be set before the one-argument writers are
 * used.
 */
package it.dornetro.ibs.classes.lib;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Classe generica per log di programma.
 */
public class IBSLog {
	public static String pathFileLog = "";
	public static boolean inDebug = false;
	/**
	 * 1024*1024*2 = 2097152 bytes.
	 */
	public static long maxLengthLogFile = 1024*1024*2; //Dimensione massima file log = 2 mb
	
	/**
	 * The "hh" pattern is a 12-hour clock with no AM/PM marker; writeLog adds its own second
	 * timestamp in front of this text.
	 */
	public static void writeError(Exception e){
		String err = "";
		for(int i=0;i<e.getStackTrace().length;i++)
		{
			err += e.getStackTrace()[i].toString() + "\r\n";
		}
		writeLog(pathFileLog,"["+new SimpleDateFormat("dd/MM/yyyy hh:mm:ss").format(new Date())+"]"+"\t\t\t:\n" + e.getMessage() + "\r\n\t\t\t\t\t\t\t\t\t\t\t" + err + "\n#####\tFine errore\t####\n\n");
	}
	/**
	 * Same output as the Exception overload; calls with an Exception bind to that overload
	 * instead.
	 */
	public static void writeError(Throwable e){
		String err = "";
		for(int i=0;i<e.getStackTrace().length;i++)
		{
			err += e.getStackTrace()[i].toString() + "\r\n";
		}
		writeLog(pathFileLog,"["+new SimpleDateFormat("dd/MM/yyyy hh:mm:ss").format(new Date())+"]"+"\t\t\t:\n" + e.getMessage() + "\r\n\t\t\t\t\t\t\t\t\t\t\t" + err + "\n#####\tFine errore\t####\n\n");
	}
	
	public static void writeLog(String str){
		writeLog(IBSLog.pathFileLog,str);
	}

	/**
	 * When the file is over the limit, every ".log" in the name is replaced with
	 * "_<yyyyMMddHHmmss>.log", so app.log becomes app_<timestamp>.log and a fresh app.log is
	 * created; a name without ".log" is not renamed. An IOException is printed, not rethrown.
	 */
	public static void writeLog(String filename,String str){
		try {
			//gestisco nuovi file di log quando raggiunge una certa dimensione
			if(new File(filename).length()>IBSLog.maxLengthLogFile){
				String data = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				new File(filename).renameTo(new File(filename.replace(".log","_"+data+ ".log")));
			}
			//salvo file di Log normalmente
			new File(filename).createNewFile();
			IBSFile.file_put_contents( filename, (new SimpleDateFormat("dd/MM/yyyy HH:mm::ss").format(new Date())+"\t\t\t\t"+str+"\r\n").getBytes(),true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Invia la mail con il testo inviato come argomento.
	 */
	public static void writeMail(String mail,String smtpMail,String passMail,String userMail,boolean isSSL,String nomeProg,String text){
		IBSEmailer sendMail = new IBSEmailer();
		sendMail.setDestinatario(mail);
		sendMail.setSmtpHost(smtpMail);
		sendMail.setPassword(passMail);
		sendMail.setMittente(mail);
		sendMail.setUsername(userMail);
		sendMail.setSSLConnection(isSSL);
		
		sendMail.setAlias("Acme " + nomeProg + " Servizio notifica errore");
		sendMail.setOggetto("Invio notifica per Log");
		
		sendMail.setBody(text);
		
		if(!inDebug)sendMail.send();
	}
	
	
	/**
	 * The report text comes from e's message and stack trace, or from errorAgg when e is null, or
	 * from a fixed notice when both are missing. Returns true only when the reply is exactly "ok";
	 * an IOException gives false.
	 */
	public static boolean sendErrorMail(Exception e, String rag1,String appError,IBSHttp http, String errorAgg){
		try {
			String err = "";
			if(e!=null){
				err += "Motivazione:"+e.getMessage()+"\n";
				for(int i=0;i<e.getStackTrace().length;i++)
				{
					err += e.getStackTrace()[i].toString() + "\r\n";
				}
			}else{
				if(errorAgg!=null && !errorAgg.equals("")){
					err = errorAgg;
				}else{
					err = "Errore di procedura, visualizzare log nel programma.\n";
				}
			}
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("func", "error_mail");
			params.put("alias", "Assistenza pro attiva ["+rag1+"]");
			params.put("ogg", "Errore dal programma "+appError);
			params.put("msg", new SimpleDateFormat("dd/MM/yyyy hh:mm").format(new Date())+"\nErrore riportato da "+appError+"\n\nErrore:\n"+err);
			//Richiedo al gestore del sito di inviare la mail di errore ad assistenza.
			String returnString = http.callUrl("https://support.example/app/index.php", params);
			System.out.println(returnString);
			return returnString.equals("ok");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return false;
	}
}
