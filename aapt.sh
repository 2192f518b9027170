#!/bin/bash
# Called by antrun with every AAR dependency: unpacks classes.jar and res/, runs aapt, makes the stand-in's TLS key.
set -e; T=target; rm -rf $T/aar; S=(); i=0
for a in "$@"; do
  d=$T/aar/$((i++)); mkdir -p $d; unzip -qo "$a" -d $d
  case "$a" in */androidx/test/*) c=$T/test-classes;; *) c=$T/classes;; esac
  unzip -qo $d/classes.jar -d $c
  [ -n "$(ls -A $d/res 2>/dev/null)" ] && S+=(-S $d/res)
done
mkdir -p $T/gen $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${S[@]}" -J $T/gen -F $T/resources.ap_ \
  --extra-packages android.support.v4:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:android.support.v7.appcompat
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.aldelio.slowHot\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
H=$(sed 's/^127.0.0.1 localhost //; s/ /,dns:/g' stubs/hosts)
[ -f $T/stub.jks ] || keytool -genkeypair -keystore $T/stub.jks -storepass changeit -keypass changeit -alias stub -keyalg RSA \
  -dname CN=www.api.example -validity 3650 -ext SAN=dns:$H 2>/dev/null
