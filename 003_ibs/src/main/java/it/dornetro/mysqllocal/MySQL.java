/*
 * Wraps one JDBC connection to a MySQL or MariaDB server using the MariaDB URL scheme. A
 * constructor stores the endpoint and credentials, connect() or connectWithDB() opens the
 * connection, query() and getBlob() run statements on it, and disconnect() closes it. conn stays
 * null until a connect succeeds, so both query methods need one first. query() rebuilds a detached
 * RecordSet and row count on each call and reports SQL failures through getError(), while getBlob
 * lets its exceptions reach the caller.
 */
package it.dornetro.mysqllocal;

import it.dornetro.mysql.RecordSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;

/**
 * Connessione diretta (JDBC, driver MariaDB) a un server MySQL/MariaDB
 */
public class MySQL {
	private String host;
	private String db;
	private String user;
	private String psw;
	private String port;
	private Connection conn;
	private String error = "";
	private boolean inDebug = false;
	private RecordSet rs = new RecordSet();
	private int rows = 0;

	public MySQL(String host, String db, String user, String psw, String port) {
		// db is set only by this constructor, and connectWithDB() puts it into the URL path.
		this(host, user, psw, port);
		this.db = db;
	}

	public MySQL(String host, String user, String psw, String port) {
		this.host = host;
		this.user = user;
		this.psw = psw;
		this.port = port;
	}

	/**
	 * Connessione al server e al database indicato
	 */
	public boolean connectWithDB() {
		return apri("jdbc:mariadb://" + host + ":" + port + "/" + db);
	}

	/**
	 * Connessione al solo server
	 */
	public boolean connect() {
		return apri("jdbc:mariadb://" + host + ":" + port + "/");
	}

	private boolean apri(String url) {
		try {
			error = "";
			// jdbcCompliantTruncation=false turns off the driver's truncation errors. error is
			// cleared first, so a successful open leaves no earlier message behind.
			conn = DriverManager.getConnection(url + "?jdbcCompliantTruncation=false", user, psw);
			return true;
		} catch (SQLException e) {
			error = e.getMessage();
			return false;
		}
	}

	public boolean disconnect() {
		try {
			if (conn != null)
				conn.close();
			return true;
		} catch (SQLException e) {
			error = e.getMessage();
			return false;
		}
	}

	/**
	 * Esegue la query: il risultato (se c'e') va in getRecordSet(), l'errore in getError()
	 */
	public boolean query(String query) throws SQLException {
		error = "";
		rs = new RecordSet();
		rows = 0;
		if (inDebug)
			System.out.println("[MySQL] " + query);
		try (Statement st = conn.createStatement()) {
			// execute returns true only when the statement produced a result set; otherwise rows
			// takes the update count, e.g. 3 for an UPDATE that changed three rows.
			if (st.execute(query)) {
				ResultSet res = st.getResultSet();
				ResultSetMetaData md = res.getMetaData();
				while (res.next()) {
					LinkedHashMap<String, String> riga = new LinkedHashMap<String, String>();
					// Columns are keyed by label, so an alias given with AS is the name RecordSet
					// lookups use; a duplicate label overwrites the earlier column, and SQL NULL
					// stays null, which RecordSet.getValue reports as an empty string.
					for (int c = 1; c <= md.getColumnCount(); c++)
						riga.put(md.getColumnLabel(c), res.getString(c));
					rs.addRiga(riga);
				}
				rows = rs.size();
			} else {
				rows = st.getUpdateCount();
			}
			return true;
		} catch (SQLException e) {
			error = e.getMessage();
			return false;
		}
	}

	/**
	 * Scrive nel file locale il campo della prima riga del risultato
	 */
	public void getBlob(String query, String campo, String localFilename) throws SQLException, IOException {
		if (inDebug)
			System.out.println("[MySQL] " + query);
		try (Statement st = conn.createStatement(); ResultSet res = st.executeQuery(query)) {
			// Only the first row is read, and the result of next() is not checked.
			res.next();
			try (InputStream in = res.getBinaryStream(campo); OutputStream out = new FileOutputStream(localFilename)) {
				// A NULL field raises the SQLException after the local file has already been
				// created empty, because the output stream is opened in the resource list before
				// this check.
				if (in == null)
					throw new SQLException("campo NULL");
				in.transferTo(out);
			}
		}
	}

	public String getError() {
		return error;
	}

	public void setInDebug(boolean inDebug) {
		this.inDebug = inDebug;
	}

	public RecordSet getRecordSet() {
		return rs;
	}

	public int getRows() {
		return rows;
	}
}
