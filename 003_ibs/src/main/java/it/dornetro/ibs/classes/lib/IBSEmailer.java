/*
 * Sends one plain-text mail over SMTP. Callers fill the fields through the setters and then call
 * send(), which builds a session from the JVM system properties plus host, SSL and auth settings,
 * composes a UTF-8 message and hands it to Transport. Every field starts as an empty string, so an
 * unset username means an unauthenticated send. Exceptions are printed and logged instead of
 * reaching the caller.
 */
package it.dornetro.ibs.classes.lib;

import java.util.Date;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Invia una mail di solo testo tramite SMTP (porta 25, 465 con SSL;
 * le proprieta' di sistema mail.smtp.* possono cambiarle).
 */
public class IBSEmailer {
	private String destinatario = "";
	private String smtpHost = "";
	private String username = "";
	private String password = "";
	private String mittente = "";
	private String alias = "";
	private String oggetto = "";
	private String body = "";
	private boolean SSLConnection = false;

	/**
	 * Invia la mail, gli errori vengono scritti nel log
	 */
	public void send() {
		try {
			Properties props = new Properties();
			// System properties are copied first, so the three puts below override any host,
			// ssl.enable or auth values set there, while other mail.smtp.* keys such as the port
			// still pass through.
			props.putAll(System.getProperties());
			props.put("mail.smtp.host", smtpHost);
			props.put("mail.smtp.ssl.enable", String.valueOf(SSLConnection));
			// Authentication is requested exactly when a username is set, and the same test below
			// picks the Transport.send overload that takes credentials.
			props.put("mail.smtp.auth", String.valueOf(!username.equals("")));
			Session session = Session.getInstance(props);

			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(mittente, alias, "UTF-8"));
			// InternetAddress.parse accepts a comma-separated list, so one destinatario string can
			// name several recipients.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
			msg.setSubject(oggetto, "UTF-8");
			msg.setText(body, "UTF-8");
			msg.setSentDate(new Date());

			if (username.equals(""))
				Transport.send(msg);
			else
				Transport.send(msg, username, password);
		} catch (Exception e) {
			e.printStackTrace();
			IBSLog.writeError(e);
		}
	}

	public void setDestinatario(String destinatario) {
		this.destinatario = destinatario;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMittente(String mittente) {
		this.mittente = mittente;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setOggetto(String oggetto) {
		this.oggetto = oggetto;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setSSLConnection(boolean SSLConnection) {
		this.SSLConnection = SSLConnection;
	}
}
