#!/bin/sh
# Unpack every AAR in target/aars (classes -> target/classes, res kept per AAR), then run aapt over
# the app's res plus every AAR's res: R.java for the app and each AAR package, and target/resources.ap_.
set -e
FRAMEWORK=${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p target/classes target/generated-sources/r
RES="-S src/main/res"; PKGS="com.helpshift"
for a in target/aars/*.aar; do
  [ -f "$a" ] || continue
  d=target/aars/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"
  unzip -qqo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -x 'META-INF/*' -d target/classes; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) does not know aapt2's <id name=".."/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then PKGS="$PKGS${PKGS:+:}$p"; fi
  fi
done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay ${PKGS:+--extra-packages $PKGS} \
  -M src/main/AndroidManifest.xml $RES $ASSETS -I "$FRAMEWORK" \
  -J target/generated-sources/r -F target/resources.ap_
