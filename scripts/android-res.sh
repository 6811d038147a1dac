#!/usr/bin/env bash
# Called by Maven (maven-antrun-plugin, generate-sources) after maven-dependency-plugin
# copied the AAR dependencies to <builddir>/aar (compile) and <builddir>/aar-test (test only).
#  1. unzips each AAR to <builddir>/aar/<name>/ and the classes.jar (+ libs/*.jar) inside it
#     to <builddir>/classes (test-only AARs: to <builddir>/test-classes);
#  2. runs Debian's aapt on src/main/res + every AAR's res/, writing
#     <builddir>/generated-sources/r/**/R.java for the app package and for every library
#     package that ships an R.txt (its code reads its own R class), and
#     <builddir>/resources.ap_ (binary resources + manifest + assets, read by Robolectric).
# Usage: android-res.sh <basedir> <builddir> <app-package> [<own extra package>...]
set -euo pipefail
base=$1 out=$2 pkg=$3
shift 3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for t in aapt unzip; do command -v $t >/dev/null || { echo "$t missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() {   # $1: folder of *.aar files, $2: classes folder
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}; rm -rf "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
unpack "$out/aar" "$out/classes"
unpack "$out/aar-test" "$out/test-classes"

args=(-S "$base/src/main/res")          # the app's own res/assets first: they win over libraries
assets=()
if [ -d "$base/src/main/assets" ]; then assets+=(-A "$base/src/main/assets"); fi
extra=("$@")                       # the app's own packages that read the app's R
for d in "$out"/aar/*/; do
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
  if [ -n "$(ls -A "$d/assets" 2>/dev/null)" ]; then assets+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then             # library with resources: needs its own R class
    p=$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$p" ] && [ "$p" != "$pkg" ]; then extra+=("$p"); fi
  fi
done
extras=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${args[@]}" ${assets[@]+"${assets[@]}"} \
  ${extras:+--extra-packages "$extras"} -J "$out/generated-sources/r" -F "$out/resources.ap_"
echo "aapt: R classes for $pkg${extras:+:$extras}; resources apk $out/resources.ap_"
