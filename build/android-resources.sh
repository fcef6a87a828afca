#!/bin/sh
# Unpacks the AARs Maven copied (no AAR goes on a class path), puts their classes where javac and
# surefire see them, and has Debian's aapt make R and the resource package Robolectric loads.
set -e
T="$1"
mkdir -p "$T/aar" "$T/aar-test" "$T/classes" "$T/generated-sources/r" "$T/android"
for f in "$T"/aar-files/*.aar; do unzip -q -o "$f" -d "$T/aar/$(basename "$f" .aar)"; done
for f in "$T"/aar-test-files/*.aar; do [ -e "$f" ] && unzip -q -o "$f" -d "$T/aar-test/$(basename "$f" .aar)"; done
for j in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
rm -rf "$T/classes/META-INF"
RES=""
for l in support-compat coordinatorlayout recyclerview-v7 drawee slidableactivity; do RES="$RES -S $T/aar/$l/res"; done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/android/resources.ap_" \
  --extra-packages qsbk.app.live:qsbk.app.core:qsbk.app.pay:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:com.facebook.drawee:com.r0adkll.slidr
