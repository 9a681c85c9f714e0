#!/bin/sh
# Stand-in for the user's USB token, not part of the product: sets up a SoftHSM2 (PKCS#11) token
# under DIR with a signer key whose certificate is issued by a test CA; writes DIR/ca.cer.
# Usage: stubs/token.sh DIR   env: TOKEN_PIN (user PIN, default 123456), TOKEN_SO_PIN (default 12345678)
set -eu
DIR=$(mkdir -p "$1" && cd "$1" && pwd)
PIN=${TOKEN_PIN:-123456}
SO_PIN=${TOKEN_SO_PIN:-12345678}
WORK="$DIR/work.p12"; PASS=changeit
rm -rf "$DIR/tokens" "$WORK" "$DIR/signer.csr" "$DIR/signer.cer"; mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$DIR" > "$DIR/softhsm2.conf"
printf 'name = SoftHSM\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n' > "$DIR/pkcs11.cfg"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
softhsm2-util --init-token --free --label toolview --so-pin "$SO_PIN" --pin "$PIN"

kt() { keytool -keystore "$WORK" -storetype PKCS12 -storepass "$PASS" "$@"; }
kt -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Test CA" -ext bc:c
kt -genkeypair -alias signer -keyalg RSA -keysize 2048 -validity 730 \
   -dname "CN=Nguyen Van A, OU=Phong Ky Thuat, O=Acme, C=VN"
kt -certreq -alias signer -file "$DIR/signer.csr"
kt -gencert -alias ca -infile "$DIR/signer.csr" -outfile "$DIR/signer.cer" -validity 730 \
   -ext KeyUsage:c=digitalSignature,nonRepudiation
kt -exportcert -rfc -alias ca -file "$DIR/ca.cer.tmp"
kt -importcert -alias signer -file "$DIR/signer.cer" -noprompt
keytool -importkeystore -noprompt -srckeystore "$WORK" -srcstoretype PKCS12 -srcstorepass "$PASS" \
   -srcalias signer -destalias signer -destkeystore NONE -deststoretype PKCS11 -deststorepass "$PIN" \
   -addprovider SunPKCS11 -providerArg "$DIR/pkcs11.cfg"
rm -f "$WORK" "$DIR/signer.csr" "$DIR/signer.cer"
mv "$DIR/ca.cer.tmp" "$DIR/ca.cer"
echo "token.sh: token 'toolview' ready in $DIR (SOFTHSM2_CONF=$SOFTHSM2_CONF)"
