#!/bin/bash
# Part of the server's stand-in: makes its self-signed certificate (target/stub-keystore.p12) for the
# host names in hosts.txt, and a trust store holding it (target/stub-truststore.p12) that the JVM is given.
set -e
T=target; mkdir -p $T
[ -f $T/stub-truststore.p12 ] && exit 0
SAN=$(for h in $(grep -v "^#" stubs/server/hosts.txt); do printf "dns:%s," $h; done)
rm -f $T/stub-keystore.p12
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "san=${SAN}ip:127.0.0.1" -keystore $T/stub-keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias stub -keystore $T/stub-keystore.p12 -storepass changeit -file $T/stub.cer
keytool -importcert -alias stub -file $T/stub.cer -keystore $T/stub-truststore.p12 -storetype PKCS12 -storepass changeit -noprompt
