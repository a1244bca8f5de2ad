#!/usr/bin/env bash
# Android glue for a plain Maven build (run by exec-maven-plugin in generate-sources).
#   $1 = project base dir, $2 = build dir (target)
# Expects maven-dependency-plugin:copy-dependencies to have copied the AAR files to
#   $2/aar/main/*.aar (compile+runtime scope) and $2/aar/test/*.aar (test scope).
# Does:
#   1. unzips each AAR into $2/aar/exploded/<name>/ (classes.jar, libs/, res/, AndroidManifest.xml, R.txt)
#   2. extracts every classes.jar (+ libs/*.jar) into $2/classes (main) or $2/test-classes (test),
#      which javac, kotlinc and surefire all have on their class paths
#   3. rewrites two aapt2-only idioms in the exploded AAR res, and declares all AAR ids up front
#   4. runs Debian's aapt (v1) against the API 29 framework-res.apk to produce the app's
#      $2/generated-sources/aapt/<app pkg>/R.java, $2/R.txt and $2/app-resources.ap_
#      (resources.arsc + compiled xml + manifest, which Robolectric loads)
#   5. writes R.java for every AAR package with a non-empty R.txt (scripts/lib-r.awk)
set -euo pipefail
BASE=${1:?basedir}; OUT=${2:?builddir}
AAPT=${AAPT:-aapt}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }

EXPLODED="$OUT/aar/exploded"
rm -rf "$EXPLODED"; mkdir -p "$EXPLODED" "$OUT/classes" "$OUT/test-classes"

uz() {  # $1 = zip, $2 = dest, rest = unzip patterns; exit code 11 ("no such member") is fine
  local z=$1 dest=$2; shift 2
  local rc=0; unzip -q -o "$z" "$@" -d "$dest" >/dev/null 2>&1 || rc=$?
  if [ $rc -ne 0 ] && [ $rc -ne 11 ]; then echo "unzip failed ($rc): $z" >&2; exit 1; fi
}
explode() {  # $1 = dir with .aar files, $2 = class output dir
  [ -d "$1" ] || return 0
  local aar name d
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); d="$EXPLODED/$name"
    uz "$aar" "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt'
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      uz "$j" "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    done
    echo "$name" >> "$EXPLODED/.$(basename "$1").list"
  done
}
explode "$OUT/aar/main" "$OUT/classes"
explode "$OUT/aar/test" "$OUT/test-classes"

# aapt v1 cannot read two aapt2-era idioms found in AndroidX AARs; rewrite them in the exploded copies:
#  - <id name="x"/>                          (lifecycle 2.3, savedstate 1.1, ...) -> <item type="id" name="x"/>
#  - <attr format="..." name="android:x"/>  (constraintlayout 2.1.x)            -> <attr name="android:x"/>
find "$EXPLODED" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'


# aapt v1 rejects forward references "@id/x" to ids that are only created later with "@+id/x"
# (material 1.4 time picker layouts). Declare every id that the AARs' R.txt list up front.
IDS="$EXPLODED/_ids/res/values"; mkdir -p "$IDS"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  cat "$EXPLODED"/*/R.txt 2>/dev/null | awk '$1=="int" && $2=="id" {print $3}' | sort -u | sed 's#.*#    <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/ids.xml"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
RES_ARGS=(-S "$BASE/src/main/res" -S "$EXPLODED/_ids/res")   # the app's own res first: first -S wins on conflicts
declare -A LIB_RTXT   # package -> R.txt files of the AARs with that package
while IFS= read -r name; do
  d="$EXPLODED/$name"
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then LIB_RTXT[$pkg]+=" $d/R.txt"; fi
done < <(sort "$EXPLODED/.main.list" 2>/dev/null)

GEN="$OUT/generated-sources/aapt"
ASSETS=""; [ -d "$BASE/src/main/assets" ] && ASSETS="$BASE/src/main/assets"
rm -rf "$GEN"; mkdir -p "$GEN"
echo "aapt: ${#RES_ARGS[@]} -S args; R classes for $APP_PKG + ${#LIB_RTXT[@]} library packages"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  ${R_MODE:+--extra-packages "$(printf '%s\n' "${!LIB_RTXT[@]}" | sort | paste -sd: -)"} \
  -J "$GEN" \
  --output-text-symbols "$OUT" \
  ${ASSETS:+-A "$ASSETS"} \
  -F "$OUT/app-resources.ap_"
[ -n "${R_MODE:-}" ] && exit 0   # R_MODE=extra-packages: aapt already wrote a full R.java per library package

# Library R classes. (aapt's own --extra-packages would write a full 2.4 MB copy of the app's R.java
# per package - 90 MB for 40 packages, ~14 s in aapt + ~18 s in javac; this writes only the
# symbols each library's R.txt lists, with the final ids from $OUT/R.txt.)
for pkg in "${!LIB_RTXT[@]}"; do   # (set R_MODE=extra-packages to use aapt --extra-packages instead)
  dir="$GEN/${pkg//.//}"; mkdir -p "$dir"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" -f "$BASE/scripts/lib-r.awk" "$OUT/R.txt" ${LIB_RTXT[$pkg]} > "$dir/R.java"
done
