#!/usr/bin/env bash
# Start command of IBSignSCO on this machine (stand-in setup, not part of the program).
#   bash stubs/avvia.sh [program options]        (run from the folder the program should use)
# 1. installs GTK 3 (for SWT) if missing; makes the vendor stand-in's certificates and hosts
#    files (stubs/vendor/setup.sh);
# 2. starts the signing device stand-in if it is not running (stubs/device/setup.sh);
# 3. starts the vendor service stand-in (stubs.vendor.VendorServer, 127.0.0.1:443 and :80) if
#    nothing listens on 127.0.0.1:443; state folder $IBSIGNSCO_STATO or stubs/vendor/state/ (made
#    from stubs/vendor/esempio/ when missing), log stubs/vendor/run/server.log;
# 4. runs the program (building it first if its jar is missing) from the current folder, its base
#    folder, with the JVM settings that point it at the stand-ins, and passes on its exit code.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
run=$root/stubs/vendor/run
jar=$root/002_IBSignSCO/target/IBSignSCO.jar
stato=${IBSIGNSCO_STATO:-$root/stubs/vendor/state}
. "$root/stubs/lib.sh"

need libgtk-3-0    # SWT's GTK 3
bash "$root/stubs/vendor/setup.sh"

attivo() { pgrep -r RSD "$@" >/dev/null; }
if ! attivo -x pcscd || ! attivo -f 'bin/vicc -t iso7816'; then
	bash "$root/stubs/device/setup.sh" || echo "avvia: the signing device stand-in is not ready (signing will fail)" >&2
fi

[ -f "$jar" ] || (cd "$root" && mvn -q -B install -DskipTests)

aperto() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if ! aperto; then
	if [ ! -d "$stato" ]; then mkdir -p "$stato" && cp -R "$root/stubs/vendor/esempio/." "$stato/"; fi
	cp=$root/stubs/target/stubs-1.0.jar
	[ -f "$cp" ] || cp=$root/002_IBSignSCO/target/lib/stubs-1.0.jar
	cp="$cp:$root/002_IBSignSCO/target/lib/*"
	setsid nohup java -cp "$cp" stubs.vendor.VendorServer "$stato" --keystore "$run/server.p12" \
		</dev/null >>"$run/server.log" 2>&1 &
	echo $! > "$run/server.pid"
	for _ in $(seq 50); do aperto && break; sleep 0.2; done
	aperto || { echo "avvia: the vendor service stand-in did not start (see $run/server.log)" >&2; exit 1; }
fi

pcsc=$(ldconfig -p 2>/dev/null | awk '/libpcsclite\.so\.1 .*x86-64|libpcsclite\.so\.1 .*AArch64/ {if (!n++) print $NF}')
# the browser (WebKitGTK) reaches the Cert'O portal stand-in through the proxy setting
export http_proxy=http://127.0.0.1:80 no_proxy=localhost,127.0.0.1
exec java -Djdk.net.hosts.file="$run/hosts" \
	-Djavax.net.ssl.trustStore="$run/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
	-Djavax.net.ssl.trustStoreType=PKCS12 ${pcsc:+-Dsun.security.smartcardio.library="$pcsc"} \
	-jar "$jar" "$@"
