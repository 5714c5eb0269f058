#!/usr/bin/env bash
# Run by the build (pom.xml) in target/: puts each AAR's classes in the class output (androidx.test's
# in the test output), then aapt makes R and the resource apk from the manifest, src/main/res and the
# AARs' res. Usage: aars.sh <project dir> <framework-res.apk>
set -e
rm -rf aar r && mkdir -p aar r classes test-classes
res=() pkgs=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  out=classes; case $d in aar/androidx.test*) out=test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $out -x 'META-INF/*'; done
  if [ -n "$(ls "$d"/res 2>/dev/null)" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)")
    # androidx res repeats support 28.0.0's, which aapt refuses; their packages still get an R
    case $d in aar/androidx.*) ;; *) res+=(-S "$d"/res);; esac
  fi
done
aapt package -f -m --auto-add-overlay -M "$1"/src/main/AndroidManifest.xml -S "$1"/src/main/res "${res[@]}" \
  -I "$2" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F resources.ap_
