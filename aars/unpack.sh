#!/usr/bin/env bash
# Unpacks each AAR of target/libs into target/unpacked/<group>_<artifact>/ (classes.jar, res/, AndroidManifest.xml)
# and merges every class of the closure into target/android-libs.jar. The two Support Library AARs
# (material-dialogs, materialprogressbar) are first moved to androidx names by Jetifier, as the original build did.
set -euo pipefail
t=$1 here=$(cd "$(dirname "$0")" && pwd)
cd "$t"
[ android-libs.jar -nt "$here/pom.xml" ] && [ android-libs.jar -nt "$here/unpack.sh" ] && exit 0
for a in com.afollestad.material-dialogs_core me.zhanghai.android.materialprogressbar_library; do
  [ -f "libs/$a.support.aar" ] || mv "libs/$a.aar" "libs/$a.support.aar"
  JETIFY_IN="libs/$a.support.aar" JETIFY_OUT="libs/$a.aar" jshell -q --class-path "$(cat jetifier.classpath)" "$here/jetify.jsh"
done
rm -rf unpacked merged && mkdir -p unpacked merged
for f in libs/*.aar; do
  case $f in *.support.aar) continue;; esac
  d=unpacked/$(basename "$f" .aar)
  mkdir -p "$d" && unzip -q -o "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' -d "$d" 2>/dev/null || true
done
for j in libs/*.jar unpacked/*/classes.jar unpacked/*/libs/*.jar; do
  [ -f "$j" ] && unzip -q -o "$j" -d merged -x "META-INF/*" 2>/dev/null || true
  # Kotlin finds a library's top-level and extension functions through its META-INF/*.kotlin_module
  [ -f "$j" ] && unzip -q -o "$j" 'META-INF/*.kotlin_module' -d merged 2>/dev/null || true
done
rm -f android-libs.jar && (cd merged && jar cf ../android-libs.jar .)
