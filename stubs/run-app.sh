#!/bin/sh
# Starts the app here, against the plain cloud stand-in (stubs/cloud_standin.py) instead of the
# real platform: makes the certificate, trust store and hosts file (make-certs.sh), starts the
# stand-in on https://127.0.0.1:443 in the background, builds the app, runs stubs/AppLaunch.java
# under Robolectric (the launcher starts SplashScreenActivity; it prints the screen that opens, the
# served instances and the texts shown, and saves a PNG screenshot), then stops the stand-in and
# prints its log.
#
# usage: stubs/run-app.sh [more stand-in options, e.g. --operator-user admin --operator-password secret]
# env:   BUILD_DIR (default target), SERVERS (stubs/servers.xml), DASHBOARD (stubs/dashboard.json),
#        BOOTSTRAP_USER/BOOTSTRAP_PASSWORD (the app's own: devicebootstrap/BOOTSTRAP_PASSWORD),
#        TENANT (t1), INSTANCE (cloud.test: the instance named in the server list)
set -eu
cd "$(dirname "$0")/.."
build=$(mkdir -p "${BUILD_DIR:-target}" && cd "${BUILD_DIR:-target}" && pwd)
run=$build/run
mkdir -p "$run/classes"

# (1) certificate, key, trust store and hosts file
sh stubs/make-certs.sh "$run" "${INSTANCE:-cloud.test}" "${TENANT:-t1}"

# (2) the stand-in, stopped on exit
python3 -u stubs/cloud_standin.py --cert "$run/cert.pem" --key "$run/key.pem" \
  --servers "${SERVERS:-stubs/servers.xml}" --dashboard "${DASHBOARD:-stubs/dashboard.json}" \
  --bootstrap-user "${BOOTSTRAP_USER:-devicebootstrap}" --bootstrap-password "${BOOTSTRAP_PASSWORD:-BOOTSTRAP_PASSWORD}" \
  --tenant "${TENANT:-t1}" "$@" > "$run/standin.log" 2>&1 &
standin=$!
trap 'kill $standin 2>/dev/null || true; echo "--- stand-in log ($run/standin.log):"; cat "$run/standin.log"' EXIT
trap 'exit 130' INT TERM

# (3) the app and its test class path (Robolectric and the Android framework)
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile="$run/cp.txt" -DbuildDir="$build"
cp=$run/classes:$build/test-classes:$build/classes:$(cat "$run/cp.txt")
repo=$(tr : '\n' < "$run/cp.txt" | sed -n 's#/org/robolectric/android-all/.*##p' | head -n 1)

i=0
until grep -q listening "$run/standin.log"; do
  kill -0 $standin 2>/dev/null && [ $i -lt 100 ] || { echo "the stand-in did not start"; exit 1; }
  i=$((i + 1)); sleep 0.1
done

# (4) the launcher
javac -nowarn -d "$run/classes" -cp "$cp" stubs/AppLaunch.java
java -cp "$cp" -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$repo" \
  -Djdk.net.hosts.file="$run/hosts" -Djavax.net.ssl.trustStore="$run/truststore.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Dapplaunch.png="$run/screen.png" org.junit.runner.JUnitCore AppLaunch
