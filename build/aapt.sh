#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  bash build/aapt.sh <basedir> <build dir>
# Input: <build dir>/aar-files/{main,test}/*.aar  (copied by maven-dependency-plugin in `initialize`)
#  1. unpacks each AAR to <build dir>/aar/{main,test}/<name>/
#  2. copies the classes of every AAR's classes.jar (+ libs/*.jar) into target/classes (main)
#     or target/test-classes (test-scoped AARs such as androidx.test:monitor)
#  3. runs aapt v1 over app res + every main-scope AAR's res -> R.java for the app + extra packages,
#     and the binary resource package target/app.ap_ that Robolectric loads
set -euo pipefail
base=$1; out=$2
aapt=${AAPT:-aapt}
# unpack <zip> <dir>: Debian's unzip when present (fast), else the JDK's jar tool
if command -v unzip >/dev/null; then
  unpack() { unzip -q -o "$1" -d "$2"; }
else
  jar=$(command -v jar || echo "$(dirname "$(readlink -f "$(command -v java)")")/jar")
  unpack() { (cd "$2" && "$jar" xf "$1"); }
fi
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
appPkg=$(tr '\n' ' ' < "$manifest" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
gen=$out/generated-sources/r

for scope in main test; do
  [ "$scope" = main ] && classes=$out/classes || classes=$out/test-classes
  rm -rf "$out/aar/$scope"; mkdir -p "$out/aar/$scope" "$classes"
  for aar in "$out/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$out/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$d" && unpack "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unpack "$j" "$classes"; fi
    done
  done
  rm -rf "$classes/META-INF/MANIFEST.MF"
done

# Packages that need an R class besides the app's own: every main-scope AAR's manifest package,
# plus com.eduhdsdk, whose strings the app reads as com.eduhdsdk.R (they live in the app's res).
pkgs=(com.eduhdsdk)
resArgs=(-S "$base/src/main/res")
for d in "$out"/aar/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  [ -n "$p" ] && [ "$p" != "$appPkg" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then resArgs+=(-S "${d%/}/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$gen"; mkdir -p "$gen"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
"$aapt" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${resArgs[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$gen" --extra-packages "$extra" \
  -F "$out/app.ap_"
echo "aapt: $(( ${#resArgs[@]} / 2 )) res dirs, R for $appPkg:$extra"
