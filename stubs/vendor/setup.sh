#!/usr/bin/env bash
# Setup of the vendor service stand-in (stubs/src/main/java/stubs/vendor/VendorServer.java), which
# stands in for the vendor's hosts: makes, under stubs/vendor/run/ (idempotent, as root):
#   server.p12     keystore of the stand-in: one self-signed certificate naming every host (SAN);
#   truststore.p12 trust store for the program's JVM holding that certificate;
#   hosts          hosts file for the program's JVM (-Djdk.net.hosts.file): every host -> 127.0.0.1;
#   hosts.test     the same with 127.0.0.2, where the tests of 002 start their own stand-in.
# Store passwords: changeit. The server itself is started by stubs/avvia.sh (or by the tests).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
. "$here/../lib.sh"
need openjdk-17-jdk-headless

hosts="a1.vendor.example webco.vendor.example sprt.vendor.example support.example praticacdor.infocamere.it"
run=$here/run pass=changeit
mkdir -p "$run"
san=$(printf 'dns:%s,' $hosts); san=${san%,}

if [ "$(cat "$run/san" 2>/dev/null)" != "$san" ] || [ ! -s "$run/server.p12" ] || [ ! -s "$run/truststore.p12" ]; then
	rm -f "$run/server.p12" "$run/truststore.p12" "$run/server.crt"
	keytool -genkeypair -keystore "$run/server.p12" -storetype PKCS12 -storepass "$pass" -alias vendor \
		-keyalg RSA -keysize 2048 -validity 3650 -dname "CN=a1.vendor.example, O=Vendor service stand-in" \
		-ext "SAN=$san" >/dev/null 2>&1
	keytool -exportcert -keystore "$run/server.p12" -storepass "$pass" -alias vendor -rfc -file "$run/server.crt" >/dev/null 2>&1
	keytool -importcert -noprompt -keystore "$run/truststore.p12" -storetype PKCS12 -storepass "$pass" \
		-alias vendor-stand-in -file "$run/server.crt" >/dev/null 2>&1
	echo "$san" > "$run/san"
fi

locali="localhost $(hostname 2>/dev/null || true)"
for f in hosts:127.0.0.1 hosts.test:127.0.0.2; do
	{
		echo "# stand-in: the vendor's hosts on this machine (stubs/vendor/setup.sh)"
		echo "${f#*:} $hosts"
		echo "127.0.0.1 $locali"
	} > "$run/${f%%:*}"
done
