#!/usr/bin/env bash
# Android resources for the Maven build (exec-maven-plugin, phase generate-sources).
# Input: target/aars/*.aar (dependency:copy-dependencies). Output: AAR classes in target/classes,
# target/android/resources.ap_ (read by Robolectric) and library R.java in target/generated-sources/aapt.
# Needs: aapt (v1), android-framework-res, unzip.
set -euo pipefail
cd "${1:-.}"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
[ -f "$FW" ] || { echo "missing $FW (apt-get install android-framework-res)" >&2; exit 1; }
rm -rf $T/aar $T/android $T/generated-sources/aapt
mkdir -p $T/aar $T/android/shim/res/values $T/classes $T/generated-sources/aapt

# 1. Unpack every AAR. classes.jar and libs/*.jar go into target/classes (META-INF *.kotlin_module
#    included): that folder is on kotlinc's, javac's and Surefire's class path.
RES=() PKGS=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(grep -oE '(^|\s)package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

# 2. Make the library res readable by aapt v1 (framework-res.apk is API 29).
for r in $T/aar/*/res; do
  rm -rf "$r"/*-v3[0-9]                                       # API 30+ resources (system_* colours)
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    {} +
  find "$r" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +   # forward @id refs
done

# 3. Second -I: package "android" with only attr/lStar (API 31) at its real id, for androidx.core.
S=$T/android/shim
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $S/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $S/res/values/attrs.xml
aapt package -f -x -M $S/AndroidManifest.xml -S $S/res -F $T/android/lstar-shim.apk

# 4. One aapt run: app res first, then every AAR's; -m gives one R.java per package.
rc=0
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I "$FW" -I $T/android/lstar-shim.apk -F $T/android/resources.ap_ -J $T/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" 2> $T/android/aapt.err || rc=$?
grep -v 'beyond type entryCount\|entry count inconsistent' $T/android/aapt.err >&2 || true   # shim noise
[ $rc -eq 0 ] || { echo "aapt failed ($rc)" >&2; exit $rc; }

# 5. The committed R.java files win: every type/name=value in them (styleables left out) must equal
#    aapt's; then aapt's copy is deleted so that only the committed one is compiled.
ids() {   # "type/name value" for each int field outside styleable
  awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
    c != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
      split(substr($0, RSTART + 4, RLENGTH - 4), kv, / *= */); print c "/" kv[1], tolower(kv[2]) }' "$1"
}
bad=0 n=0
for r in $(cd src/main/java && find . -name R.java); do
  g=$T/generated-sources/aapt/$r; n=$((n + $(ids src/main/java/$r | wc -l)))
  d=$(awk 'NR == FNR { v[$1] = $2; next }
    v[$1] != $2 { print "  " $1 "=" $2 " (aapt: " ($1 in v ? v[$1] : "none") ")" }' \
    <(if [ -f "$g" ]; then ids "$g"; fi) <(ids src/main/java/$r))
  if [ -n "$d" ]; then echo "src/main/java/${r#./} differs from aapt:" >&2; echo "$d" >&2; bad=1
  else rm "$g"; fi
done
[ $bad -eq 0 ] || { echo "fix the pins in src/main/res/values/public.xml" >&2; exit 1; }
echo "android-res: $(ls $T/aars | wc -l) AARs, ${#PKGS[@]} library R packages; $n ids in the committed R.java files match aapt"
