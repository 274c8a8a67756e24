#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and makes the R classes with Debian's aapt.
# Args: the jetifier class path, the framework-res.apk to link against. Runs from Maven's generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
cp_jetifier="$1"; framework="$2"
t=target; work=$PWD/$t/aar-unpacked
mkdir -p $work $t/classes $t/test-classes $t/generated-sources/aapt

unpack() { # $1 = aar, $2 = classes output dir
  local name dir aar out; name=$(basename "$1" .aar); dir=$work/$name; aar=$(realpath "$1"); out=$(realpath "$2")
  if [ ! -f "$out/.unpacked-$name" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    case "$name" in core-0.9.6.0|library-1.4.2) # pre-AndroidX libraries
      java -cp "$cp_jetifier" tools/Jetify.java "$aar" "$work/$name-jetified.aar" >/dev/null
      (cd "$dir" && jar xf "../$name-jetified.aar");;
    *) (cd "$dir" && jar xf "$aar");;
    esac
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
    done
    rm -rf "$out/META-INF"; touch "$out/.unpacked-$name"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      # android:lStar is newer than the API 29 framework that aapt links against; core's own lStar
      # attribute stands in for it (see the R alias below).
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    fi
  fi
}

for aar in $t/aar-main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aar-test/*.aar; do [ -f "$aar" ] && unpack "$aar" $t/test-classes; done

res_args=(); packages=com.evtevex.android
for aar in $t/aar-main/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" --extra-packages "$packages" -J $t/generated-sources/aapt -F $t/app-resources.ap_
find $t/generated-sources/aapt -name R.java -exec sed -i \
  's/^\( *public static \(final \)\?int \)ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1ColorStateListItem_android_lStar=\3;/' {} +
