#!/usr/bin/env bash
# Starts the stand-in servers (Stub.java) on 127.0.0.1:443 unless they already run, making their
# self-signed certificate (for the three hosts in ./hosts) and the test JVM's trust store first.
set -e
cd "$(dirname "$0")"
mkdir -p target
hosts=results.obnenix.net,dns:results.fieldday.example,dns:results.sports-app.example
if [ ! -f target/stub.p12 ]; then
    [ -f target/stub.pid ] && kill "$(cat target/stub.pid)" 2>/dev/null || true
    rm -f target/server.p12 target/stub.pid
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=results.obnenix.net \
        -ext SAN=dns:$hosts -keystore target/server.p12 -storetype PKCS12 -storepass stubstub >/dev/null 2>&1
    keytool -exportcert -alias stub -keystore target/server.p12 -storepass stubstub -file target/stub.crt >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file target/stub.crt -keystore target/stub.p12 -storetype PKCS12 -storepass stubstub >/dev/null 2>&1
fi
if [ -f target/stub.pid ] && kill -0 "$(cat target/stub.pid)" 2>/dev/null; then
    exit 0
fi
rm -f target/stub.out
nohup java Stub.java target/server.p12 stubstub > target/stub.out 2>&1 &
echo $! > target/stub.pid
for i in $(seq 1 120); do
    grep -q listening target/stub.out 2>/dev/null && exit 0
    kill -0 "$(cat target/stub.pid)" 2>/dev/null || break
    sleep 0.5
done
cat target/stub.out
exit 1
