#!/bin/bash
# Run by Maven in generate-sources: puts the AARs' classes in target/classes, makes R.java and the resource apk with
# Debian's aapt, tells Robolectric where they are, and makes the stand-in server's certificate and the JVM's trust store.
set -e
cd target
S= P=
for a in aar/*.aar; do
    d=${a%.aar}
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        S="$S -S $d/res"
        P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<TXT
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_custom_package=com.telvaro.sharedconnect
TXT
if [ ! -f trust.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=app.example \
        -addext subjectAltName=DNS:app.example,DNS:wifi-app.example -keyout server.key -out server.crt 2>/dev/null
    keytool -importcert -noprompt -alias app.example -file server.crt -keystore trust.p12 -storepass changeit >/dev/null
fi
