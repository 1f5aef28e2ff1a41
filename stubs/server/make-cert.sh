#!/bin/sh
# Makes, at run time, the self-signed certificate of the SDK backend stand-in (SdkServer.java) for
# every host name in stubs/server/hosts, and a trust store holding it for the test JVM. Nothing
# made here is committed.
# Usage: stubs/server/make-cert.sh <out dir> [password]
#   <out dir>/server.p12  key store for SdkServer
#   <out dir>/server.crt  the certificate (PEM), e.g. for curl --cacert
#   <out dir>/trust.p12   trust store: -Djavax.net.ssl.trustStore=<out dir>/trust.p12
#                         -Djavax.net.ssl.trustStorePassword=<password> -Djavax.net.ssl.trustStoreType=PKCS12
set -e
out=${1:?give an output dir}
pass=${2:-changeit}
hosts=$(dirname "$0")/hosts
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$hosts")ip:127.0.0.1
keytool -genkeypair -alias sdk-server -keyalg RSA -keysize 2048 -validity 30 \
  -dname "CN=sdk-api.example" -ext "SAN=$san" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
keytool -exportcert -rfc -alias sdk-server -keystore "$out/server.p12" -storetype PKCS12 \
  -storepass "$pass" -file "$out/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias sdk-server -file "$out/server.crt" \
  -keystore "$out/trust.p12" -storetype PKCS12 -storepass "$pass" >/dev/null 2>&1
echo "$out/server.p12 $out/trust.p12"
