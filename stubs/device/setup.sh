#!/usr/bin/env bash
# Stand-in for the signing device: a smart card reader with a card in it (pcscd + vsmartcard's
# virtual reader "Virtual PCD 00 00" and virtual card vicc), the card's keys and certificate
# (a SoftHSM2 token in stubs/device/token/) and the card vendor's PKCS#11 middleware
# (bit4xpki.c, installed as /usr/lib/bit4xpki.dll and /usr/lib/libbit4xpki.so).
# Idempotent, run as root; test values: token "IBSignTest", user PIN 12345678, SO PIN 87654321.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
. "$here/../lib.sh"
need pcscd vsmartcard-vpcd vsmartcard-vpicc python3-virtualsmartcard python3-pycryptodome \
	softhsm2 opensc libp11-kit-dev libpcsclite-dev gcc libc6-dev openssl procps

build=$here/build tokens=$here/token conf=$here/build/softhsm2.conf
mkdir -p "$build" "$tokens"
hsmlib=$(readlink -f /usr/lib/softhsm/libsofthsm2.so)
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$tokens" > "$conf"
export SOFTHSM2_CONF=$conf

# The vendor's module (SoftHSM2 behind it, slots numbered by reader).
gcc -shared -fPIC -O2 -Wall -o "$build/bit4xpki.so" "$here/bit4xpki.c" \
	-I/usr/include/p11-kit-1 -I/usr/include/PCSC \
	-DSOFTHSM_LIB="\"$hsmlib\"" -DSOFTHSM_CONF="\"$conf\"" -lpcsclite -ldl -lpthread
install -m 0755 "$build/bit4xpki.so" /usr/lib/bit4xpki.dll
ln -sf bit4xpki.dll /usr/lib/libbit4xpki.so

# The card's content: token, RSA key and self-signed certificate (same CKA_ID 01, same label).
p11() { pkcs11-tool --module "$hsmlib" --token-label IBSignTest "$@"; }
if ! p11 --login --pin 12345678 --list-objects --type cert 2>/dev/null | grep -q 'ID: *01'; then
	softhsm2-util --delete-token --token IBSignTest >/dev/null 2>&1 || true
	softhsm2-util --init-token --free --label IBSignTest --pin 12345678 --so-pin 87654321 >/dev/null
	tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
	openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$tmp/key.pem" 2>/dev/null
	openssl req -new -x509 -key "$tmp/key.pem" -sha256 -days 3650 -set_serial "0x$(openssl rand -hex 8)" \
		-subj "/C=IT/O=Ditta Prova Srl/CN=Mario Rossi/serialNumber=TINIT-RSSMRA80A01H501U/dnQualifier=20261234567" \
		-addext "keyUsage=critical,nonRepudiation,digitalSignature" \
		-addext "basicConstraints=critical,CA:FALSE" -outform DER -out "$tmp/cert.der"
	softhsm2-util --import "$tmp/key.pem" --token IBSignTest --label "Mario Rossi" --id 01 --pin 12345678 >/dev/null
	p11 --login --pin 12345678 --write-object "$tmp/cert.der" --type cert --id 01 --label "Mario Rossi" >/dev/null
fi

# The reader (pcscd with vsmartcard's vpcd driver) and the card in it (vicc).
running() { pgrep -r RSD "$@" >/dev/null; }   # zombies (nothing may reap here) do not count
if ! running -x pcscd; then
	rm -f /run/pcscd/pcscd.pid /run/pcscd/pcscd.comm
	setsid nohup pcscd -f </dev/null >"$build/pcscd.log" 2>&1 &
	for _ in $(seq 50); do [ -S /run/pcscd/pcscd.comm ] && break; sleep 0.2; done
fi
mkdir -p "$build/pylib" && ln -sfn /usr/lib/python3/dist-packages/Cryptodome "$build/pylib/Crypto"
if ! running -f 'bin/vicc -t iso7816'; then
	PYTHONPATH=/usr/lib/python3/site-packages/virtualsmartcard:$build/pylib \
		setsid nohup /usr/bin/python3 /usr/bin/vicc -t iso7816 </dev/null >"$build/vicc.log" 2>&1 &
fi
for _ in $(seq 50); do
	opensc-tool -l 2>/dev/null | grep -q 'Yes.*Virtual PCD 00 00' && exit 0
	sleep 0.2
done
echo "device stand-in: no card in reader \"Virtual PCD 00 00\" (see $build/pcscd.log, $build/vicc.log)" >&2
exit 1
