#!/usr/bin/env bash
# Stand-in for the vendor's MariaDB/MySQL server that 003 (IBSConnect, RCHUtils, Utente,
# IBSSwUpg, ...) queries: Debian MariaDB on localhost:3306, database "ibs", user "ibs" /
# password "ibs" (test values), loaded with the schema shipped with the main code
# (003_ibs/src/main/resources/it/dornetro/ibs/db/ibs.sql). Idempotent, as root, no systemd.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
. "$here/../lib.sh"
schema="$here/../../003_ibs/src/main/resources/it/dornetro/ibs/db/ibs.sql"

need mariadb-server mariadb-client

# sql_mode non strict dei server MySQL per cui il codice e' scritto (es. STR_TO_DATE su data e ora):
# nel file di opzioni per gli avvii, e sul server gia' in esecuzione
printf '[mysqld]\nsql_mode=NO_ENGINE_SUBSTITUTION\n' > /etc/mysql/mariadb.conf.d/99-ibs.cnf

# avvia MariaDB se non risponde
if ! mariadb-admin ping >/dev/null 2>&1; then
	install -d -o mysql -g mysql /run/mysqld
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	(setsid mysqld_safe --user=mysql >/dev/null 2>&1 &)
	for _ in $(seq 1 60); do
		mariadb-admin ping >/dev/null 2>&1 && break
		sleep 1
	done
	mariadb-admin ping >/dev/null
fi

# database e utente (ricreati ad ogni esecuzione)
mariadb <<'SQL'
SET GLOBAL sql_mode = 'NO_ENGINE_SUBSTITUTION';
DROP DATABASE IF EXISTS ibs;
CREATE DATABASE ibs CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'ibs'@'localhost' IDENTIFIED BY 'ibs';
CREATE USER IF NOT EXISTS 'ibs'@'127.0.0.1' IDENTIFIED BY 'ibs';
GRANT ALL PRIVILEGES ON ibs.* TO 'ibs'@'localhost';
GRANT ALL PRIVILEGES ON ibs.* TO 'ibs'@'127.0.0.1';
SQL
mariadb ibs < "$schema"
