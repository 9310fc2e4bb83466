#!/bin/sh
# Starts the Sync Gateway / image-host stand-in in the background (HTTPS on 4984 and HTTP on 80, on 127.0.0.1).
# pid -> server.pid, log -> server.log (next to this script). SG_TODAY=yyyy-mm-dd is passed through.
set -e
cd "$(dirname "$0")"
if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then
  echo "already running (pid $(cat server.pid))"; exit 0
fi
[ -d node_modules ] || npm ci --no-audit --no-fund >/dev/null
# A self-signed certificate for sync.example, made once; the tests' JVM trusts tls/truststore.p12.
if [ ! -f tls/truststore.p12 ]; then
  mkdir -p tls
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=sync.example \
    -addext subjectAltName=DNS:sync.example -keyout tls/key.pem -out tls/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias sync.example -file tls/cert.pem -keystore tls/truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
nohup node server.js >server.log 2>&1 &
echo $! >server.pid
i=0
while [ $i -lt 60 ]; do
  if curl -sk -o /dev/null https://127.0.0.1:4984/ && curl -s -o /dev/null http://127.0.0.1:80/ui; then
    echo "stand-in running (pid $(cat server.pid)); log: $(pwd)/server.log"; exit 0
  fi
  kill -0 "$(cat server.pid)" 2>/dev/null || break
  sleep 0.5; i=$((i + 1))
done
echo "stand-in did not start; log:" >&2; cat server.log >&2
kill "$(cat server.pid)" 2>/dev/null || true; rm -f server.pid
exit 1
