#!/usr/bin/env bash
# Run by Maven in generate-test-resources: a hosts file mapping every host the code names to this
# machine, and a self-signed certificate for all of them (the stand-in servers' key store and the
# trust store the tests and the start use).
set -e
base=$1; d=$base/target/standin; pass=$2; ip=${3:-127.0.0.1}
mkdir -p "$d"
hosts=$( (grep -rhoE "https?://[A-Za-z0-9.-]+\.[A-Za-z]+" "$base/src/main/java" "$base/stubs/java" | sed -E 's|https?://||'
  grep -rhoE "[A-Za-z0-9.-]+\.example\b" "$base/src/main/java") \
  | grep -vE '^(www\.w3\.org|schemas\.xmlsoap\.org|www\.youtube\.com|purl\.org)$' | sort -u)
echo "$ip localhost $(echo $hosts)" > "$d/hosts.new"
if cmp -s "$d/hosts.new" "$d/hosts" && [ -e "$d/truststore.p12" ]; then rm "$d/hosts.new"; exit 0; fi
mv "$d/hosts.new" "$d/hosts"
rm -f "$d"/*.p12 "$d"/*.pem
san=$(for h in localhost $hosts; do printf 'DNS:%s,' "$h"; done)IP:$ip
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=standin" -addext "subjectAltName=$san" \
  -keyout "$d/key.pem" -out "$d/cert.pem" 2>/dev/null
openssl pkcs12 -export -in "$d/cert.pem" -inkey "$d/key.pem" -name standin -passout "pass:$pass" -out "$d/keystore.p12"
keytool -importcert -noprompt -alias standin -file "$d/cert.pem" -storetype PKCS12 \
  -keystore "$d/truststore.p12" -storepass "$pass" >/dev/null
