/*
 * Builds user records from rows of a RecordSet. The two-argument constructor reads row 0 as the
 * top record and then queries the wc01c table for its district code. The three-argument
 * constructor does the same, then builds one child per row of a second result set. It uses a map
 * so that each distinct district code is queried only once. Each child then copies identity,
 * suspension, admin flag and the user permission string from the parent, because the row
 * constructor leaves those unset. Permission checks read single characters of the trustee strings.
 */
package it.dornetro.ibs.classes.utente;

import it.dornetro.ibs.classes.lib.IBSConnect;
import it.dornetro.mysql.RecordSet;

import java.sql.SQLException;
import java.util.LinkedHashMap;

public class Utente {
	private String idUtente;
	private String codUtente;
	private String nomeUtente;
	private String rag1;
	private String coddistr;
	private String admin;
	private boolean isAgenzia;
	private boolean useCerto;
	private boolean administrator;
	private String adminAgenzia;
	private String nomeAgenzia;
	private String trusteeUtente;
	private String trusteeDitta;
	private String page;
	private String sospesa;
	private String IDwc01a;

	/**
	 * One child per row of res; null unless the three-argument constructor built this object.
	 */
	private Utente[] utenti;
	private CCIAA datiCCIAA;
	private String elencoDitte;

	public Utente(RecordSet agenzia, IBSConnect conn) {
		setIdUtente(agenzia.getValue(0, "id"));
		setCodUtente(agenzia.getValue(0, "codUtente"));
		setNomeUtente(agenzia.getValue(0, "nome"));
		setRag1(agenzia.getValue(0, "ragDitta"));
		setCoddistr(agenzia.getValue(0, "codDistr"));
		setAdmin(agenzia.getValue(0, "nameAdmin"));
		// Only the exact value "S" gives true; "s", "N" or blank give false.
		setAgenzia(agenzia.getValue(0, "isAgenzia").equals("S"));
		setUseCerto(agenzia.getValue(0, "certo").equals("S"));
		setAdministrator(agenzia.getValue(0, "isAdmin").equals("S"));
		// Left empty for the top record; children receive the parent's rag1 here instead.
		setNomeAgenzia("");
		setAdminAgenzia(agenzia.getValue(0, "nameAdminAgenzia"));
		setTrusteeUtente(agenzia.getValue(0, "trusteeUser"));
		setTrusteeDitta(agenzia.getValue(0, "trusteeDitta"));
		setPage(agenzia.getValue(0, "tipoPag"));
		setIDwc01a(agenzia.getValue(0, "idwc01a"));
		setSospesa(agenzia.getValue(0, "sospeso"));
		// Must run after setCoddistr, since the query is keyed on coddistr.
		setCCIAA(conn);

	}

	private void setCCIAA(IBSConnect conn) {
		try {
			// escape del valore per non alterare la query
			String codDistr = String.valueOf(getCoddistr()).replace("\\", "\\\\").replace("'", "''");
			conn.query("SELECT wc01c_ClausoleObblig AS clausoleObblig,"
					+ " wc01c_Clausola1Rich AS clausola1Rich,"
					+ " wc01c_Clausola2Rich AS clausola2Rich,"
					+ " wc01c_Clausola3Rich AS clausola3Rich,"
					+ " wc01c_Clausola4Rich AS clausola4Rich,"
					+ " wc01c_Clausola5Rich AS clausola5Rich,"
					+ " wc01c_CampiObbl AS campiObbl,"
					+ " wc01c_Listino AS listino,"
					+ " wc01c_DescrCampoAteco AS descrCampoAteco,"
					+ " wc01c_CCIAA AS CCIAA,"
					+ " wc01c_TipoTrasmMFL AS tipoTrasm,"
					+ " wc01c_URL300 AS url300,"
					+ " wc01c_URL400 AS url400,"
					+ " wc01c_URL500 AS url500"
					+ " FROM   wc01c WHERE  wc01c_CodDistr = '" + codDistr + "'");
			setDatiCCIAA(new CCIAA(conn.getRecordSet()));
		} catch (SQLException e) {
			// On failure datiCCIAA keeps its previous value, which is null for a new object.
			e.printStackTrace();
		}
	}

	public Utente(RecordSet agenzia, RecordSet res, IBSConnect conn) {
		this(agenzia, conn);
		// Array length equals the row count, so an empty res gives a zero-length array and runs no
		// child queries.
		utenti = new Utente[res.size()];
		// i dati CCIAA gia' letti vengono riusati per lo stesso codice distretto
		LinkedHashMap<String, CCIAA> cc = new LinkedHashMap<>();
		for (int i = 0; i < res.size(); i++) {
			utenti[i] = new Utente(res, i, conn);
			// Example: rows with codes A, B, A run two queries; the third row reuses A's CCIAA
			// object by reference. A null left by a failed query is stored and reused the same
			// way.
			if (cc.containsKey(res.getValue(i, "codDistr")))
				utenti[i].setCCIAA(cc.get(res.getValue(i, "codDistr")));
			else {
				utenti[i].setCCIAA(conn);
				cc.put(res.getValue(i, "codDistr"), utenti[i].getDatiCCIAA());
			}
			// Done after the row constructor so the fields it leaves unset take the parent's
			// values; a child's trusteeUtente must be set this way before getPermessoUtente is
			// called on it.
			utenti[i].setNomeAgenzia(getRag1());
			utenti[i].setIdUtente(getIdUtente());
			utenti[i].setCodUtente(getCodUtente());
			utenti[i].setNomeUtente(getNomeUtente());
			utenti[i].setSospesa(getSospesa());
			utenti[i].setAdministrator(isAdministrator());
			utenti[i].setTrusteeUtente(getTrusteeUtente());

		}

	}

	private void setCCIAA(CCIAA cciaa) {
		datiCCIAA = cciaa;

	}

	/**
	 * Reads only row i's company fields; user fields and datiCCIAA stay null until the caller sets
	 * them.
	 */
	public Utente(RecordSet ditta, int i, IBSConnect conn) {
		setRag1(ditta.getValue(i, "ragDitta"));
		setCoddistr(ditta.getValue(i, "codDistr"));
		setAdmin(ditta.getValue(i, "nameAdmin"));
		setAgenzia(ditta.getValue(i, "isAgenzia").equals("S"));
		setUseCerto(ditta.getValue(i, "certo").equals("S"));
		setAdminAgenzia(ditta.getValue(i, "nameAdminAgenzia"));
		setTrusteeDitta(ditta.getValue(i, "trusteeDitta"));
		setPage(ditta.getValue(i, "tipoPag"));
		setIDwc01a(ditta.getValue(i, "idwc01a"));
	}

	/**
	 * Any character other than '0' at position n grants the permission; e.g. "102" gives true for
	 * n 0 and 2, false for n 1. An n past the string end throws StringIndexOutOfBoundsException.
	 */
	public boolean getPermessoUtente(int n) {
		if (getTrusteeUtente().charAt(n) != '0')
			return true;
		else
			return false;
	}

	/**
	 * Same rule as getPermessoUtente, applied to the company string.
	 */
	public boolean getPermessoDitta(int n) {
		if (getTrusteeDitta().charAt(n) != '0')
			return true;
		else
			return false;
	}

	public String getIdUtente() {
		return idUtente;
	}

	public void setIdUtente(String idUtente) {
		this.idUtente = idUtente;
	}

	public String getCodUtente() {
		return codUtente;
	}

	public void setCodUtente(String codUtente) {
		this.codUtente = codUtente;
	}

	public String getRag1() {
		return rag1;
	}

	public void setRag1(String rag1) {
		this.rag1 = rag1;
	}

	public String getCoddistr() {
		return coddistr;
	}

	public void setCoddistr(String coddistr) {
		this.coddistr = coddistr;
	}

	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public boolean isAgenzia() {
		return isAgenzia;
	}

	public void setAgenzia(boolean isAgenzia) {
		this.isAgenzia = isAgenzia;
	}

	public String getAdminAgenzia() {
		return adminAgenzia;
	}

	public void setAdminAgenzia(String adminAgenzia) {
		this.adminAgenzia = adminAgenzia;
	}

	public String getTrusteeUtente() {
		return trusteeUtente;
	}

	public void setTrusteeUtente(String trusteeUtente) {
		this.trusteeUtente = trusteeUtente;
	}

	public String getTrusteeDitta() {
		return trusteeDitta;
	}

	public void setTrusteeDitta(String trusteeDitta) {
		this.trusteeDitta = trusteeDitta;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public CCIAA getDatiCCIAA() {
		return datiCCIAA;
	}

	public void setDatiCCIAA(CCIAA datiCCIAA) {
		this.datiCCIAA = datiCCIAA;
	}

	public String getNomeAgenzia() {
		return nomeAgenzia;
	}

	public void setNomeAgenzia(String nomeAgenzia) {
		this.nomeAgenzia = nomeAgenzia;
	}

	public String getNomeUtente() {
		return nomeUtente;
	}

	public void setNomeUtente(String nomeUtente) {
		this.nomeUtente = nomeUtente;
	}

	/**
	 * Returns the raw character at n as a one-letter string, read from the user string only.
	 */
	public String getPermessi(int n) {
		return "" + getTrusteeUtente().charAt(n);
	}

	public Utente[] getUtenti() {
		return utenti;
	}
	
	/**
	 * Throws if utenti is null or i is out of range.
	 */
	public Utente getUtente(int i) {
		return utenti[i];
	}


	@Override
	public String toString() {
		return idUtente + "-" + codUtente + "-" + nomeUtente + "-" + rag1 + "-" + coddistr + "-" + admin + "-" + isAgenzia
				+ "-" + adminAgenzia + "-" + nomeAgenzia + "-" + trusteeUtente + "-" + trusteeDitta + "-" + page;
	}

	public String getSospesa() {
		return sospesa;
	}

	public void setSospesa(String sospesa) {
		this.sospesa = sospesa;
	}

	public boolean isUseCerto() {
		return useCerto;
	}

	public void setUseCerto(boolean useCerto) {
		this.useCerto = useCerto;
	}

	public String getIDwc01a() {
		return IDwc01a;
	}

	public void setIDwc01a(String iDwc01a) {
		IDwc01a = iDwc01a;
	}

	public boolean isAdministrator() {
		return administrator;
	}

	public void setAdministrator(boolean administrator) {
		this.administrator = administrator;
	}

	public String getElencoDitte() {
		return elencoDitte;
	}

	public void setElencoDitte(String elencoDitte) {
		this.elencoDitte = elencoDitte;
	}

}
