-- Schema del database che la libreria 003 interroga (IBSConnect, RCHUtils, Utente, CCIAA,
-- IBSSwUpg, DwlFileUpg, stato_richiesteCertoLib). MariaDB/MySQL; caricato da stubs/db/setup.sh
-- con il client mariadb (usa DELIMITER per la funzione incrNG).

-- Ditte (amministratori): IDwc01a e' l'id usato da incrNG, wc01a_NG il contatore delle richieste
CREATE TABLE wc01a (
	IDwc01a INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	wc01a_NameAdmin VARCHAR(50) NOT NULL DEFAULT '',
	wc01a_Rag1 VARCHAR(100) NOT NULL DEFAULT '',
	wc01a_CodDistr VARCHAR(10) NOT NULL DEFAULT '',
	wc01a_Agenzia CHAR(1) NOT NULL DEFAULT 'N',
	wc01a_Certo CHAR(1) NOT NULL DEFAULT 'N',
	wc01a_NameAdminAgenzia VARCHAR(50) NOT NULL DEFAULT '',
	wc01a_Trustee VARCHAR(50) NOT NULL DEFAULT '',
	wc01a_TipoPag VARCHAR(20) NOT NULL DEFAULT '',
	wc01a_Sospesa CHAR(1) NOT NULL DEFAULT 'N',
	wc01a_NG INT NOT NULL DEFAULT 0,
	UNIQUE KEY (wc01a_NameAdmin)
);

-- Utenti delle ditte. I costruttori di Utente leggono, per esempio, il risultato di:
-- SELECT u.IDwc01u AS id, u.wc01u_CodUtente AS codUtente, u.wc01u_Nome AS nome,
--   a.wc01a_Rag1 AS ragDitta, a.wc01a_CodDistr AS codDistr, a.wc01a_NameAdmin AS nameAdmin,
--   a.wc01a_Agenzia AS isAgenzia, a.wc01a_Certo AS certo, u.wc01u_Admin AS isAdmin,
--   a.wc01a_NameAdminAgenzia AS nameAdminAgenzia, u.wc01u_Trustee AS trusteeUser,
--   a.wc01a_Trustee AS trusteeDitta, a.wc01a_TipoPag AS tipoPag, a.IDwc01a AS idwc01a,
--   a.wc01a_Sospesa AS sospeso
-- FROM wc01u u JOIN wc01a a ON a.IDwc01a = u.wc01u_IDwc01a WHERE u.wc01u_CodUtente = '...'
CREATE TABLE wc01u (
	IDwc01u INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	wc01u_IDwc01a INT NOT NULL,
	wc01u_CodUtente VARCHAR(50) NOT NULL DEFAULT '',
	wc01u_Nome VARCHAR(100) NOT NULL DEFAULT '',
	wc01u_Admin CHAR(1) NOT NULL DEFAULT 'N',
	wc01u_Trustee VARCHAR(50) NOT NULL DEFAULT ''
);

-- Nuovo nome generale della ditta id: incrementa il contatore e restituisce <id>A<numero>B
-- (Richiesta/RCHUtils.NuovoNumeroRCH leggono il numero tra "A" e "B")
DELIMITER //
CREATE FUNCTION incrNG(id INT) RETURNS VARCHAR(40)
MODIFIES SQL DATA
BEGIN
	UPDATE wc01a SET wc01a_NG = wc01a_NG + 1 WHERE IDwc01a = id;
	RETURN (SELECT CONCAT(IDwc01a, 'A', wc01a_NG, 'B') FROM wc01a WHERE IDwc01a = id);
END//
DELIMITER ;

-- Chiavi univoche temporanee (RCHUtils.nuovoIDwuk)
CREATE TABLE wcUnicKey (
	IDwuk INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	wcuk_dat VARCHAR(100) NOT NULL DEFAULT ''
);

-- Dati delle camere di commercio per codice distretto (Utente -> CCIAA)
CREATE TABLE wc01c (
	wc01c_CodDistr VARCHAR(10) NOT NULL PRIMARY KEY,
	wc01c_CCIAA VARCHAR(100) NOT NULL DEFAULT '',
	wc01c_ClausoleObblig TEXT,
	wc01c_Clausola1Rich TEXT,
	wc01c_Clausola2Rich TEXT,
	wc01c_Clausola3Rich TEXT,
	wc01c_Clausola4Rich TEXT,
	wc01c_Clausola5Rich TEXT,
	wc01c_CampiObbl VARCHAR(255) NOT NULL DEFAULT '',
	wc01c_Listino VARCHAR(50) NOT NULL DEFAULT '',
	wc01c_DescrCampoAteco VARCHAR(255) NOT NULL DEFAULT '',
	wc01c_TipoTrasmMFL VARCHAR(20) NOT NULL DEFAULT '',
	wc01c_URL300 VARCHAR(255) NOT NULL DEFAULT '',
	wc01c_URL400 VARCHAR(255) NOT NULL DEFAULT '',
	wc01c_URL500 VARCHAR(255) NOT NULL DEFAULT ''
);

-- Credenziali Cert'O della ditta (stato_richiesteCertoLib.loginCerto)
CREATE TABLE ditta_certo (
	dc1_NameAdmin VARCHAR(50) NOT NULL PRIMARY KEY,
	dc1_Rag1 VARCHAR(100) NOT NULL DEFAULT '',
	dc1_Username VARCHAR(100) NOT NULL DEFAULT '',
	dc1_PasswordCrypt VARCHAR(255) NOT NULL DEFAULT '',
	dc1_Password VARCHAR(100) NOT NULL DEFAULT '',
	dc1_Ricorda CHAR(1) NOT NULL DEFAULT 'N'
);

-- Richieste trasmesse (stato_richiesteCertoLib.rilevaStatoRichieste / queryStatoRic)
CREATE TABLE wc04r (
	wc04r_NomeGenerale VARCHAR(40) NOT NULL PRIMARY KEY,
	wc04r_NameAdmin VARCHAR(50) NOT NULL DEFAULT '',
	wc04r_RifCerto VARCHAR(50) NOT NULL DEFAULT '',
	wc04r_status CHAR(1) NOT NULL DEFAULT '',
	wc04r_NumeroCO VARCHAR(50) NOT NULL DEFAULT '',
	wc04r_ScaricataInCCIAA CHAR(1) NOT NULL DEFAULT 'N',
	wc04r_DTscaricoInCCIAA DATE NULL,
	wc04r_DataRilascio DATE NULL,
	wc04r_NProtRilascio VARCHAR(50) NOT NULL DEFAULT '',
	wc04r_CostoCO VARCHAR(20) NOT NULL DEFAULT '',
	wc04r_DtRespinta DATE NULL,
	wc04r_NoteRespinta TEXT
);

-- File degli aggiornamenti del programma (IBSSwUpg, DwlFileUpg)
CREATE TABLE files (
	ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Applicazione VARCHAR(50) NOT NULL DEFAULT '',
	NomeFile VARCHAR(255) NOT NULL DEFAULT '',
	PathDest VARCHAR(255) NOT NULL DEFAULT '',
	Command VARCHAR(255) NOT NULL DEFAULT '',
	MD5str VARCHAR(32) NOT NULL DEFAULT '',
	MD5Zip VARCHAR(32) NOT NULL DEFAULT '',
	Zip CHAR(1) NOT NULL DEFAULT 'N',
	fileAtBlob CHAR(1) NOT NULL DEFAULT 'N',
	UrlDwl VARCHAR(255) NOT NULL DEFAULT '',
	LenFileOrig BIGINT NOT NULL DEFAULT 0,
	delFile CHAR(1) NOT NULL DEFAULT 'N',
	executeFile CHAR(1) NOT NULL DEFAULT 'N',
	file LONGBLOB
);
