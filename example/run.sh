#!/usr/bin/env bash
# Starts the host example (com.obrenor.test.HostExample) after the build (see README).
# The USB key is a SoftHSM2 token made here, holding an RSA key and its certificate
# (OU=UID:u-1001) issued by a CA that the server's cvm.xml trusts, with that CA's CRL.
# The client reads the sample p11config.xml (src/main/config/itrusclientcfg); the server reads a
# copy of the sample server configuration (src/main/config/server/...), with the CA added.
# Needs softhsm2, opensc (pkcs11-tool) and openssl.
set -euo pipefail
cd "$(dirname "$0")/.."
W=$PWD/target/example
LIB=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$W"; mkdir -p "$W/tokens" "$W/windows/system32" "$W/ca"
cp -r src/main/config "$W/eas"
CFG=$W/eas/server/properties/itrusservercfg
ln -s "$LIB" "$W/windows/system32/"
export SOFTHSM2_CONF=$W/softhsm2.conf SystemRoot=$W/windows
echo "directories.tokendir = $W/tokens" > "$SOFTHSM2_CONF"

cd "$W/ca"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -subj "/CN=Example CA" -days 3650 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout user.key -out user.csr -subj "/O=Example/OU=UID:u-1001/CN=Zhang San" 2>/dev/null
openssl x509 -req -in user.csr -CA ca.pem -CAkey ca.key -set_serial 0x0A1B2C3D4E -days 365 -out user.pem 2>/dev/null
openssl x509 -in user.pem -outform DER -out user.der
openssl pkcs12 -export -inkey user.key -in user.pem -out user.pfx -passout pass:123456
touch index.txt; echo 01 > crlnumber
printf '[ca]\ndefault_ca=d\n[d]\ndatabase=index.txt\ncrlnumber=crlnumber\ndefault_md=sha256\ndefault_crl_days=30\n' > ca.cnf
openssl ca -gencrl -config ca.cnf -keyfile ca.key -cert ca.pem -out ca.crl 2>/dev/null
openssl x509 -in ca.pem -outform DER -out "$CFG/ca.cer"
openssl crl -in ca.crl -outform DER -out "$CFG/ca.crl"

softhsm2-util --init-token --free --label usbkey --so-pin 87654321 --pin 123456 >/dev/null
softhsm2-util --import user.key --token usbkey --pin 123456 --id 11 --label user >/dev/null
pkcs11-tool --module "$LIB" --token-label usbkey --login --pin 123456 \
	--write-object user.der --type cert --id 11 --label user >/dev/null
cd - >/dev/null

mvn -q -o dependency:build-classpath -Dmdep.outputFile="$W/cp.txt" >/dev/null 2>&1 \
	|| mvn -q dependency:build-classpath -Dmdep.outputFile="$W/cp.txt" >/dev/null
java -Djava.awt.headless=true -Deasclient.root="$PWD/src/main" -DEAS_HOME="$W/eas" \
	-cp "target/classes:$(cat "$W/cp.txt")" com.obrenor.test.HostExample 123456 "$W/ca/user.pfx" 123456
