#!/bin/bash
# Start command (stand-ins, not part of the product): the stand-in server on localhost, the SoftHSM
# token in place of the USB token, and the applet in its stand-in host. Run from the repository root
# after the build. Usage: stubs/start.sh [params file]   (default stubs/applet.properties)
# env: PORT (default 8685), PKCS11_LIBRARY (default /usr/lib/softhsm/libsofthsm2.so), and for a new
# token TOKEN_PIN / TOKEN_SO_PIN (see stubs/token.sh). Without a display: xvfb-run -a stubs/start.sh
set -eu
PARAMS=${1:-stubs/applet.properties}
PORT=${PORT:-8685}
PKCS11_LIBRARY=${PKCS11_LIBRARY:-/usr/lib/softhsm/libsofthsm2.so}
RUN=stubs/run
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"

[ -f $RUN/token/ca.cer ] || stubs/token.sh $RUN/token
mkdir -p $RUN/data
for f in stubs/data/*; do [ -e $RUN/data/${f##*/} ] || cp "$f" $RUN/data/; done # keeps a signed document
cp $RUN/token/ca.cer $RUN/data/ca.cer
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf $RUN/data/
sed "s/localhost:8685/localhost:$PORT/g" "$PARAMS" > $RUN/applet.properties
export SOFTHSM2_CONF="$PWD/$RUN/token/softhsm2.conf"

java -cp "$CP" server.ToolviewServer "$PORT" $RUN/data &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 50); do
  curl -sf -o /dev/null "http://localhost:$PORT/ToolviewServlet/ca.cer" && break
  kill -0 $SERVER 2>/dev/null || { echo "start.sh: the server did not start" >&2; exit 1; }
  sleep 0.2
done
java -Dtoolview.pkcs11.library="$PKCS11_LIBRARY" -cp "$CP" host.AppletHost $RUN/applet.properties
