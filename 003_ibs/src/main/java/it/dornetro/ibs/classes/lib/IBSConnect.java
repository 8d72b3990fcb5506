package it.dornetro.ibs.classes.lib;

import it.dornetro.mysql.MYSQL;
import it.dornetro.mysql.RecordSet;
import it.dornetro.mysqllocal.MySQL;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Il compito di questo modulo è quello di semplificare
 * la connessione a un database mysql gestendo direttamente
 * gli errori sia in fase di connessione che durante le query.
 */
public class IBSConnect {
	/**
	 * Wraps either an HTTP channel (conn80, used when portaMy is "80") or a direct connection
	 * (conn3306). Only one of the two is ever created.
	 */
	private String hostMy;
	private String hostAp;
	private String db;
	private MYSQL conn80;
	private MySQL conn3306;
	private boolean connesso;
	private String error;
	/**
	 * Proxy settings are static, so they are shared by every instance. They are read inside
	 * connetti, so they must be set before connecting.
	 */
	private static String hostProxy;
	private static String userProxy;
	private static String passProxy;
	private static String portaProxy;
	private static boolean usoProxy;
	private boolean usaSSL=false;
	private String userMy;
	private String pswMy;
	private String portaMy="3306";
	private String queryReturn="";
	private RecordSet rs=new RecordSet();
	private int rowslen=0;
	private boolean inDebug=false;
	/**
	 * Costruttore generico
	 * @param db nome del db che si intende gestire
	 * @param hostAp nome dell'host web che utilizza il server dei dati
	 * @param po porta di connessione
	 * @param useSSL vero se si usa il protocollo https 
	 * @throws IOException 
	 */
	public IBSConnect(String db, String hostAp,String hostMy,String po, String ut, String pws, boolean useSSL) throws IOException{
		this.hostAp=hostAp;
		setHostMy(hostMy);
		setUserMy(ut);
		setPswMy(pws);
		setPortaMy(po);
		this.db=db;
		setUsaSSL(useSSL);
		connetti();
		
	}
	
	/**
	 * Costruttore generico
	 * @param db nome del db che si intende gestire
	 * @param hostAp nome dell'host web che utilizza il server dei dati
	 * @param po porta di connessione
	 * @throws IOException 
	 */
	public IBSConnect(String db, String hostAp,String hostMy,String po, String ut, String pws) throws IOException{
		this.hostAp=hostAp;
		setHostMy(hostMy);
		setUserMy(ut);
		setPswMy(pws);
		setPortaMy(po);
		this.db=db;

		connetti();
		
	}
	
	/**
	 * Costruttore generico
	 * @param db nome del db che si intende gestire
	 * @param hostAp nome dell'host web che utilizza il server dei dati
	 * @throws IOException 
	 */
	public IBSConnect(String db,String hostAp,String hostMy) throws IOException{
		// Forces port "80", so the HTTP channel is used; user and password are left unset.
		this.hostAp=hostAp;
		this.hostMy=hostMy;
		portaMy="80";
		this.db=db;
		connetti();

	}
	
	/**
	 * Costruttore standard
	 * @param db nome del db che si intende gestire
	 * @param hostMy nome dell'host windows che utilizza il server dei dati
	 * @param po porta di connessione
	 * @throws IOException 
	 */
	public IBSConnect(String db,String hostMy,String po, String ut, String pws) throws IOException{
		setHostMy(hostMy);
		setUserMy(ut);
		setPswMy(pws);
		setPortaMy(po);
		this.db=db;

		
		connetti();

	}
	
	/**
	 * Costruttore basic
	 * @param ho nome dell'host windows che utilizza il server dei dati
	 * @param po porta di connessione 
	 * @throws IOException 
	 */
	public IBSConnect(String ho, String po, String ut, String pws) throws IOException{
		setHostMy(ho);
		setUserMy(ut);
		setPswMy(pws);
		setPortaMy(po);
		connetti();

		
	}
	
	/**
	 * Affects only connections opened after this call.
	 */
	public static void setParamProxy(String ho, String po, String ut, String pws,boolean usa){
		hostProxy=ho;
		userProxy=ut;
		passProxy=pws;
		portaProxy=po;
		usoProxy=usa;
	}
	
	/**
	 * Instaura la connessione con il database 
	 * @throws IOException
	 *
	 */
	public void connetti() throws IOException{
		// The port is compared as a string: only exactly "80" selects the HTTP channel.
		if (getPortaMy().equals("80")){
			conn80=new MYSQL(db,hostAp,hostMy);
			conn80.setParamProxy(hostProxy, portaProxy, userProxy, passProxy, usoProxy);
			conn80.setUseSSL(usaSSL);
			if (!conn80.connetti()){
				setConnesso(false);
				setError("impossibile connettersi al server "+hostMy+"---------->"+conn80.getError());
				throw new IOException(getError());
			}else{
				setConnesso(true);
			}
		}else{
			if(db!=null){
				conn3306=new MySQL(hostMy, db, userMy, pswMy, portaMy);
				if (!conn3306.connectWithDB()){
					setConnesso(false);
					setError("impossibile connettersi al server "+hostMy);
					throw new IOException(getError());
				}else{
					setConnesso(true);
				}
			}else{
				conn3306=new MySQL(hostMy, userMy, pswMy, portaMy);
				if (!conn3306.connect()){
					setConnesso(false);
					setError("impossibile connettersi al server "+hostMy);
					throw new IOException(getError());
				}else{
					setConnesso(true);
				}
			}
			
		}
	}
	
	/**
	 * The HTTP channel has nothing to close, so it always reports true.
	 */
	public boolean disconnetti(){
		setConnesso(false);
		if (!portaMy.equals("80")) 
			return conn3306.disconnect();
		
		return true;
	}
	
	/**
	 * 
	 * @return host windows di connessione al database
	 */
	public String getHostMy() {
		return hostMy;
	}
	
	/**
	 * @param host windows di connessione al database
	 */
	public void setHostMy(String host) {
		hostMy = host;
	}
	
	/**
	 * @return nome database
	 */
	public String getDb() {
		return db;
	}
	
	/**
	 * @param db nome del database a cui ci si vuole connettere
	 */
	public void setDb(String db) {
		this.db = db;
	}
	
	/**
	 * @return true o false a seconda se si riesce a connettersi
	 */
	public boolean isConnesso() {
		return connesso;
	}
	
	/**
	 * @param connesso stato della connessione
	 */
	public void setConnesso(boolean connesso) {
		this.connesso = connesso;
	}
	
	/**
	 * @return eventuale messaggio d'errore 
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error messaggio d'errore
	 */
	public void setError(String error) {
		this.error = error;
	}
	

	/**
	 * esegue la query passata come parametro sul database.
	 * Il risultato della query sarà presente nel buffer della variabile recordset
	 *
	 * @param query stringa SQL
	 * @return recordset
	 * @throws SQLException
	 */
	
	public RecordSet query(String query) throws SQLException{
		// State is reset first, so a failed query leaves an empty RecordSet and 0 rows.
		setQueryReturn("");
		rs=new RecordSet();
		rowslen=0;
		
		if (portaMy.equals("80")){
			conn80.setInDebug(inDebug);
			conn80.query(query);
			// A failure is detected only by a non-empty getError(), which must not return null.
			if(!conn80.getError().trim().equals("")) {
				setError(conn80.getError());
				throw new SQLException(conn80.getError());
			}
			rs=conn80.getRecordSet();
			rowslen=conn80.getRows();
			setQueryReturn(conn80.getQueryReturn());
			
		}else{
			try{
				conn3306.setInDebug(inDebug);
				conn3306.query(query);
				if(!conn3306.getError().trim().equals("")) {
					setError(conn3306.getError());
					throw new SQLException(conn3306.getError());
				}
				// On the direct connection, INSERT, UPDATE and DELETE keep the empty RecordSet.
				// The test is on the statement's prefix, so leading spaces make it count as a
				// read.
				if (!query.toUpperCase().startsWith("INSERT") && !query.toUpperCase().startsWith("UPDATE")&& !query.toUpperCase().startsWith("DELETE")){
					
					rs=conn3306.getRecordSet();
					rowslen=conn3306.getRows();
					setQueryReturn("");
				}
			}catch(SQLException e){
				setError(e.getMessage());
				// Only the message is kept; the original exception's cause and SQLState are
				// dropped.
				throw new SQLException(e.getMessage());
			}
		
			
			
		}
		return rs;
	}
	
	/**
	 * @param timeSleep in millisecondi aspetta prima di fare un ping di verifica eventuale completamento caricamento
	 */
	public void setTimeSleep(long timeSleep){
		// MYSQL.timeSleep is static, so it changes every port-80 connection. It is ignored on a
		// direct connection.
		if (portaMy.equals("80"))
			MYSQL.timeSleep=timeSleep;
	}
	
	/**
	 * @param bufferSize in bytes per salvare un blob in piccole parti (il caricamento avviene per parti)
	 */
	public void setBufferSize(int bufferSize){
		if (portaMy.equals("80"))
			MYSQL.lenBuffer=bufferSize;
	}
	
	
	/**
	 * Scrive su disco il campo risultato della query
	 *
	 * @param query interrogazione al database
	 * @param campo campo in cui è contenuto il dato
	 * @param localFilename nome del file in cui salvare il risultato
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public void getBlob(String query, String campo,String localFilename) throws SQLException, IOException{
		setQueryReturn("");
		rs=new RecordSet();
		rowslen=0;
		
		// campo is used only on the direct connection; over HTTP the query alone selects the data.
		if (portaMy.equals("80")){
			conn80.setInDebug(inDebug);
			conn80.getBlob(query, localFilename);
			
			if(!conn80.getError().trim().equals("")) {
				setError(conn80.getError());
				throw new SQLException(conn80.getError());
			}
			
		}else{
			try{
				conn3306.setInDebug(inDebug);
				conn3306.getBlob(query, campo, localFilename);
				
			}catch(SQLException e){
				setError(e.getMessage());
				throw new SQLException(e.getMessage());
			} catch (IOException e) {
				setError(e.getMessage());
				throw new IOException(e.getMessage());
			}
			
		}
	}
	
	/**
	 * @return the conn80
	 */
	public MYSQL getConn80() {
		return conn80;
	}

	/**
	 * @return the conn3306
	 */
	public MySQL getConn3306() {
		return conn3306;
	}

	/**
	 * @param conn the conn80 to set
	 */
	public void setConn80(MYSQL conn) {
		this.conn80 = conn;
	}

	/**
	 * @param conn the conn3306 to set
	 */
	public void setConn3306(MySQL conn) {
		this.conn3306 = conn;
	}

	public String getHostProxy() {
		return hostProxy;
	}

	public String getUserProxy() {
		return userProxy;
	}

	public String getPortaProxy() {
		return portaProxy;
	}

	public String getPassProxy() {
		return passProxy;
	}

	public boolean isUsoProxy() {
		return usoProxy;
	}

	public String getHostAp() {
		return hostAp;
	}

	public void setHostAp(String hostAp) {
		this.hostAp = hostAp;
	}

	public boolean isUsaSSL() {
		return usaSSL;
	}

	public void setUsaSSL(boolean usaSSL) {
		this.usaSSL = usaSSL;
	}

	public String getUserMy() {
		return userMy;
	}

	public void setUserMy(String userMy) {
		this.userMy = userMy;
	}

	public String getPswMy() {
		return pswMy;
	}

	public void setPswMy(String pswMy) {
		this.pswMy = pswMy;
	}

	public String getPortaMy() {
		return portaMy;
	}

	public void setPortaMy(String portaMy) {
		this.portaMy = portaMy;
	}

	public String getQueryReturn() {
		return queryReturn;
	}

	public void setQueryReturn(String queryReturn) {
		this.queryReturn = queryReturn;
	}

	public RecordSet getRecordSet() {
		return rs;
	}

	/**
	 * Anche se il database ritorna un numero diverso di righe, se l'esecuzione della query fallisce il valore verrà ignorato
	 * @return numero di righe restituite dall'ultima query
	 */
	public int getRows() {
		return rowslen;
	}

	/**
	 * @return the inDebug
	 */
	public boolean isInDebug() {
		return inDebug;
	}

	/**
	 * @param inDebug the inDebug to set
	 */
	public void setInDebug(boolean inDebug) {
		this.inDebug = inDebug;
	}
}
