#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin:copy-dependencies has copied every AAR to
# target/aar-files/main/ (compile scope) and target/aar-files/test/ (test scope).
#   0. unzips each into target/aars/<artifactId>/ and target/test-aars/<artifactId>/;
#   1. puts each AAR's classes.jar (and libs/*.jar) on the class path by unzipping
#      it into target/classes (test-scope AARs: target/test-classes);
#   2. runs Debian's aapt (aapt1) over src/main/res + every AAR's res/: the resource
#      apk Robolectric loads (target/resources.ap_), R.java for the app package, and
#      an R.java for every library package (from that AAR's R.txt, app's ids);
#   2b. relocates the kotlin-android-extensions compiler plugin for kotlin-maven-plugin;
#   3. builds the JNI library target/native/lib<name>.so from stubs/native/<name>.c;
#   4. copies src/main/java into target/kotlin-src, less the files <excluded> lists.
# usage: android-prepare.sh <project.basedir> <project.build.directory> <java.home> <excluded>
set -euo pipefail
BASE=$1; OUT=$2; JHOME=$3; EXCLUDED=${4:-/dev/null}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
AARS=$OUT/aars
TEST_AARS=$OUT/test-aars

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# --- 0. unzip the AARs (the dependency plugin has no 'aar' unarchiver) -------
explode() { # <dir of .aar files> <dest root>
  local src=$1 dest=$2 aar name
  rm -rf "$dest"; mkdir -p "$dest"
  [ -d "$src" ] || return 0
  for aar in "$src"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dest/$name"
  done
}
explode "$OUT/aar-files/main" "$AARS"
explode "$OUT/aar-files/test" "$TEST_AARS"

# --- 1. AAR classes onto the class paths -----------------------------------
unpack_classes() { # <aar root> <dest>
  local root=$1 dest=$2 jar
  mkdir -p "$dest"
  [ -d "$root" ] || return 0
  for jar in "$root"/*/classes.jar "$root"/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dest"
  done
}
unpack_classes "$AARS" "$OUT/classes"
unpack_classes "$TEST_AARS" "$OUT/test-classes"
# androidx.test:monitor 1.8.0 (brought by Robolectric 4.18.1) is built by a Kotlin 2.x
# whose .kotlin_module files Kotlin 1.7's compiler cannot parse ("Protocol message
# contained an invalid tag (zero)"): drop them (their classes stay usable from Kotlin).
rm -f "$OUT"/test-classes/META-INF/*.kotlin_module
# eu.davidea:flexible-adapter 5.1.0 / flexible-adapter-ui 1.0.0 on Central are Java 21
# bytecode (major 65): Java 17 throws UnsupportedClassVersionError. Lower the version.
"$JHOME/bin/java" "$BASE/build/Retarget.java" "$OUT/classes" "$OUT/test-classes"

# --- 1b. aapt1 compatibility fix-ups of library resources (aapt2 accepts these, aapt1 not)
# "Attribute "android:alpha" has already been defined": a declare-styleable that
# re-declares a framework attr with a format (constraintlayout 2.x) -> drop the format.
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'

# --- 2. aapt: R.java for all packages + resource apk ------------------------
# aapt links src/main/res + every AAR's res/ (first -S wins: app, then libraries) into
# the resource apk Robolectric loads, writes R.java for the app package and R.txt with
# every symbol. Each library package then gets an R.java holding only the symbols its
# own R.txt lists, with the app's ids (aapt's --extra-packages would give every
# package all ~8000 symbols: 57 MB of R.java for 31 packages, ~10 s more to compile).
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
res_args=(-S "$BASE/src/main/res")
for d in "$AARS"/*/; do
  # Amplitude's res does not link with aapt1 (forward @id refs); only its classes are used
  [ "$(basename "$d")" = android-sdk ] && continue
  [ -d "${d}res" ] && res_args+=(-S "${d}res")
done
gen=$OUT/generated-sources/r
rm -rf "$gen" "$OUT/r-symbols"; mkdir -p "$gen" "$OUT/r-symbols"
# the app's assets and every AAR's (threetenabp's tzdb, libphonenumber's metadata)
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
for a in "$AARS"/*/assets "$BASE/src/main/assets"; do
  [ -d "$a" ] && cp -r "$a"/. "$OUT/assets"/
done
assets=(-A "$OUT/assets")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${assets[@]}" \
  -J "$gen" --output-text-symbols "$OUT/r-symbols" \
  -F "$OUT/resources.ap_"

n=0
for d in "$AARS"/*/; do
  [ -s "${d}R.txt" ] && [ -f "${d}AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] || continue
  printf '%s\n' "${d}R.txt" >> "$OUT/r-symbols/$p.list"
done
for list in "$OUT"/r-symbols/*.list; do
  [ -f "$list" ] || continue
  p=$(basename "$list" .list)
  dir=$gen/$(echo "$p" | tr . /); mkdir -p "$dir"
  # lines look like: "int attr actionBarSize 0x7f030000" / "int[] styleable X { 0x.., 0x.. }"
  xargs cat < "$list" | sort -u | awk -v pkg="$p" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; typ[k] = $1; next }
    { k = $2 " " $3; if (k in val && !(k in seen)) { seen[k] = 1; body[$2] = body[$2] "    public static final " typ[k] " " $3 " = " val[k] ";\n" } }
    END { print "package " pkg ";\n\npublic final class R {"
          for (c in body) { print "  public static final class " c " {"; printf "%s", body[c]; print "  }" }
          print "}" }' "$OUT/r-symbols/R.txt" - > "$dir/R.java"
  n=$((n + 1))
done
echo "aapt: R.java for $app_pkg + $n library packages; apk $OUT/resources.ap_"

# --- 2b. kotlin-android-extensions for the plain (unshaded) compiler that
# kotlin-maven-plugin runs: relocate org.jetbrains.kotlin.com.intellij -> com.intellij
KAE=$OUT/kotlin-plugins/kotlin-android-extensions.jar
if [ -f "$KAE" ]; then
  "$JHOME/bin/java" "$BASE/build/Unshade.java" "$KAE" "$OUT/kotlin-plugins/kotlin-android-extensions-unshaded.jar"
fi

# --- 3. JNI library for the tests -------------------------------------------
if [ -d "$BASE/stubs/native" ]; then
  mkdir -p "$OUT/native"
  for c in "$BASE"/stubs/native/*.c; do
    name=$(basename "$c" .c)
    gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" -o "$OUT/native/lib$name.so" "$c"
  done
fi

# --- 4. the sources to compile: src/main/java less the excluded files ---------
rm -rf "$OUT/kotlin-src"; mkdir -p "$OUT/kotlin-src"
(cd "$BASE/src/main/java" && find . -type f | sed 's#^\./##' | sort) \
  | { grep -vxF -f <(grep -v '^#' "$EXCLUDED" | sed '/^$/d' | sed 's#^src/main/java/##'; echo '//none//') || true; } \
  | (cd "$BASE/src/main/java" && xargs -r cp --parents -p -t "$OUT/kotlin-src")
echo "sources: $(find "$OUT/kotlin-src" -type f | wc -l) files to compile ($EXCLUDED)"
