#!/bin/sh
# Unpacks the support library AARs (classes onto the class path, res to aapt), compiles the app's
# resources with Debian's aapt into R.java and the apk Robolectric reads, and makes the key that the
# test servers in stubs/server use for https.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
explode() { # $1: folder of AARs, $2: where their classes go
  for a in "$1"/*.aar; do
    d="${a%.aar}"
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  done
}
explode $T/aar-main $T/classes
[ -d $T/aar-test ] && explode $T/aar-test $T/test-classes
RES=""
for r in $T/aar-main/*/res; do RES="$RES -S $r"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat -J $T/generated-sources/r -F $T/resources.ap_
B=$(pwd)/$T
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.obnenor.onnandbup\n' \
  "$(pwd)/src/main/AndroidManifest.xml" "$B/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
[ -f $T/stubs.jks ] || keytool -genkeypair -keystore $T/stubs.jks -storepass changeit -keypass changeit \
  -alias stubs -keyalg RSA -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,dns:scripts.example,dns:raw.github.com,dns:www.googleapis.com,ip:127.0.0.1 >/dev/null 2>&1
