#!/bin/sh
# Makes the test certificate for the cloud stand-in (stubs/cloud_standin.py), a PKCS12 trust
# store holding it for the app's JVM, and a hosts file for -Djdk.net.hosts.file that sends the
# platform's host names to 127.0.0.1. Needs only the JDK (keytool, java).
#
# usage: stubs/make-certs.sh <out dir> [instance, default cloud.test] [tenant, default t1]
# writes: <out>/cert.pem, <out>/key.pem     (the stand-in's --cert/--key)
#         <out>/truststore.p12             (PKCS12, password "changeit")
#         <out>/hosts                      ("127.0.0.1 files.example bootstrap.<instance> <tenant>.<instance>")
set -eu
out=${1:?usage: make-certs.sh <out dir> [instance] [tenant]}
instance=${2:-cloud.test}
tenant=${3:-t1}
host=${instance%%:*} # an instance may carry a port ("cloud.test:8443"): names have none
pass=changeit
mkdir -p "$out"
rm -f "$out/server.p12" "$out/truststore.p12" "$out/cert.pem" "$out/key.pem"

keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 825 \
  -dname "CN=cloud stand-in" \
  -ext "SAN=DNS:files.example,DNS:bootstrap.$host,DNS:$tenant.$host,DNS:localhost,IP:127.0.0.1" \
  -ext "BC=ca:true" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass" -keypass "$pass" 2>/dev/null
keytool -exportcert -rfc -alias standin -storetype PKCS12 -keystore "$out/server.p12" \
  -storepass "$pass" -file "$out/cert.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$out/cert.pem" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$pass" >/dev/null 2>&1

# keytool cannot write a private key; a few lines of Java write it as PEM (PKCS#8) for Python.
cat > "$out/WritePemKey.java" <<'EOF'
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

public class WritePemKey {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            store.load(in, password);
        }
        byte[] key = store.getKey("standin", password).getEncoded();
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes("US-ASCII")).encodeToString(key)
                + "\n-----END PRIVATE KEY-----\n";
        Files.write(Paths.get(args[2]), pem.getBytes("US-ASCII"));
    }
}
EOF
java "$out/WritePemKey.java" "$out/server.p12" "$pass" "$out/key.pem"
rm -f "$out/WritePemKey.java"
chmod 600 "$out/key.pem"

echo "127.0.0.1 files.example bootstrap.$host $tenant.$host" > "$out/hosts"
echo "made $out/cert.pem $out/key.pem $out/truststore.p12 (password $pass) $out/hosts"
