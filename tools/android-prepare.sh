#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. lays out the app's sources that are in the build (src/main/java less the pom's build.excludes) as links;
#  2. puts the classes of every AAR into target/classes;
#  3. rewrites the AARs' resources for Debian's aapt, links them with src/main/res, and writes R.java
#     for the app's package and for every package that imports an R.
set -euo pipefail
target=$1
excludes=$2
android_all=$3
base=$(pwd)
fw=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes
mkdir -p "$classes" "$target/aars"

# 1. sources
app=$target/generated-sources/app
rm -rf "$app"; mkdir -p "$app"
printf '%s\n' $excludes | sed '/^$/d' | sort -u > "$target/excluded.txt"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
  | comm -23 - "$target/excluded.txt" | while read -r f; do
    mkdir -p "$app/$(dirname "$f")"; ln -s "$base/src/main/java/$f" "$app/$f"
  done

# 2. AAR classes
stamp=$target/aars/.unpacked
aars=$(cd "$target/aars" && ls -l --time-style=+ *.aar)
if [ "$aars" != "$(cat "$stamp" 2>/dev/null)" ]; then
  rm -rf "$target/aars/services"; mkdir -p "$target/aars/services"
  for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar); dir=$target/aars/$name
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -x 'META-INF/services/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d "$classes" 2>/dev/null || true
      tmp=$(mktemp -d); unzip -q -o "$jar" 'META-INF/services/*' -d "$tmp" 2>/dev/null || true
      if [ -d "$tmp/META-INF/services" ]; then
        for s in "$tmp"/META-INF/services/*; do cat "$s" >> "$target/aars/services/$(basename "$s")"; echo >> "$target/aars/services/$(basename "$s")"; done
      fi
      rm -rf "$tmp"
    done
  done
  mkdir -p "$classes/META-INF/services"
  cp "$target"/aars/services/* "$classes/META-INF/services/" 2>/dev/null || true
  echo "$aars" > "$stamp"
fi

# compile-only copies of two framework classes (see tools/compile_sdk.py)
python3 tools/compile_sdk.py "$android_all" "$classes"

# 3. resources and R
res=$target/aars-res
known=$target/android-attrs.txt
if [ ! -f "$known" ]; then
  aapt d --values resources "$fw" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$known"
fi
rm -rf "$res"; mkdir -p "$res"
resargs=(); packages=()
for dir in "$target"/aars/*/; do
  name=$(basename "$dir")
  [ "$name" = services ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    python3 tools/fix_res.py "$dir/res" "$res/$name" "$known"
    resargs+=(-S "$res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors --no-crunch -M src/main/AndroidManifest.xml \
  -S src/main/res -A src/main/assets "${resargs[@]}" -I "$fw" -J "$gen" -F "$target/resources.ap_"
appR=$gen/com/spbmacademy/courses/R.java
python3 tools/fix_r.py "$appR"
packages+=(us.zoom.videomeetings us.zoom.core dyte.resources resources uikit com.paytm.pgsdk com.razorpay)
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$p" = com.spbmacademy.courses ] && continue
  d=$gen/${p//.//}; mkdir -p "$d"
  sed "1s/.*/package $p;/" "$appR" > "$d/R.java"
done
