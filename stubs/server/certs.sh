#!/usr/bin/env bash
# Makes the stand-in server's certificate (for the host names it plays) and a trust store that
# trusts it, in the folder given: server.p12 and truststore.p12, password changeit.
set -euo pipefail
out=$1
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -dname "CN=mapp.lorrarex.example" -ext "SAN=dns:mapp.lorrarex.example,dns:api.provider.example" \
  -keystore "$out/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
keytool -importcert -noprompt -alias server -file "$out/server.crt" -storetype PKCS12 \
  -keystore "$out/truststore.p12" -storepass changeit
