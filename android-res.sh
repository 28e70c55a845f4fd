#!/usr/bin/env bash
# Android glue for the Maven build (called by maven-antrun-plugin, phase generate-sources).
#  1. unzip every AAR that maven-dependency-plugin copied to <aar-dir>/<scope>/*.aar
#  2. classes.jar (+ libs/*.jar): compile/runtime AARs -> <classes>, test-only AARs
#     (androidx.test:monitor, espresso-idling-resource: needed by Robolectric) -> <test-classes>
#  3. aapt (Debian, API 29 framework-res.apk): library res + compile/runtime AAR res ->
#     R.java for the library package and for every AAR package (one merged id table),
#     and the binary resources apk that Robolectric loads (android_resource_apk)
# usage: android-res.sh <AndroidManifest.xml> <res-dir> <aar-dir> <classes> <test-classes> <R.java-out> <apk-out>
set -euo pipefail
manifest=$1 res=$2 aars=$3 classes=$4 testclasses=$5 gen=$6 apk=$7

resargs=(); [ -d "$res" ] && resargs=(-S "$res")   # first -S has priority; the AAR res dirs become overlays (--auto-add-overlay)
pkgs=()
for scope in compile runtime test; do
  for aar in "$aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"
    mkdir -p "$d"
    # unzip exits 11 when a pattern (e.g. libs/*.jar) matches nothing
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null \
      || [ -f "$d/AndroidManifest.xml" ]
    if [ "$scope" = test ]; then out=$testclasses; else out=$classes; fi
    mkdir -p "$out"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    if [ "$scope" = test ]; then continue; fi
    if [ -d "$d/res" ]; then
      # aapt(1) does not know the <id name=".."/> shorthand used by newer AARs (lifecycle, savedstate)
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      resargs+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

mkdir -p "$gen" "$(dirname "$apk")"   # aapt does not create the -J directory
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${resargs[@]}" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$apk"
