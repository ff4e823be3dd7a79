#!/usr/bin/env bash
# Runs a command beside the stand-in home server: makes the self-signed certificate for localhost
# and the trust store that the test JVM is given (stubs/server/local), installs socket.io when
# missing, starts server.js on https://localhost:${PORT:-8443}, runs the command from the project
# root, and stops the server again. The server's log is stubs/server/local/server.log.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
local=$here/local
mkdir -p "$local"
if [ ! -f "$local/trust.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
        -addext subjectAltName=DNS:localhost -keyout "$local/key.pem" -out "$local/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias localhost -file "$local/cert.pem" \
        -keystore "$local/trust.p12" -storetype PKCS12 -storepass homespeak >/dev/null 2>&1
fi
[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund --silent)
CERT=$local/cert.pem KEY=$local/key.pem node "$here/server.js" > "$local/server.log" 2>&1 &
server=$!
trap 'kill $server' EXIT
until grep -q "stand-in server on" "$local/server.log"; do
    kill -0 $server 2>/dev/null || { cat "$local/server.log"; exit 1; }
    sleep 0.2
done
cd "$here/../.."
"$@"
