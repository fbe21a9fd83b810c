#!/usr/bin/env bash
# Run by Maven before compiling: Capacitor from npm, the AARs in target/aar unpacked (their classes into
# target/classes), and the resources built by aapt into target/app.ap_ and the R classes in target/gen.
set -e
npm ci --silent
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S ../src/main/res -S $cap/res"
paquetes=com.getcapacitor.android
for aar in aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither lStar nor <id> in values.
    [ ! -f "$d/res/values/values.xml" ] ||
      sed -i 's|<attr name="android:lStar"/>||; s|<id |<item type="id" |g' "$d/res/values/values.xml"
    res="$res -S $d/res"
    paquetes="$paquetes:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
mkdir -p gen
aapt package -m -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res \
  -A ../src/main/assets -A $cap/assets -F app.ap_ -J gen --extra-packages "$paquetes"
# The app keeps its own R.java.
rm gen/com/melvotra/pagappia/R.java
