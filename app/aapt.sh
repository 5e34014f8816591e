#!/usr/bin/env bash
# The resource step: R for the app and every AAR package, and the resources.ap_ that Robolectric reads.
# The ids of the decompiled R$id.java keep their values: it becomes a values file of defined, public ids.
set -euo pipefail
out=$1 libs=$2 root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/generated-res/values" "$out/generated-sources/r"
sed -n 's/.*int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' "$root/src/main/java/com/dalverix/prec/R\$id.java" |
  awk '{ printf "<item type=\"id\" name=\"%s\"/><public type=\"id\" name=\"%s\" id=\"0x%x\"/>\n", $1, $1, $2 }' |
  { echo '<resources>'; cat; echo '</resources>'; } > "$out/generated-res/values/ids.xml"
args=() pkgs=()
for d in "$libs"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'com.dalverix.prec' | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  -S "$out/generated-res" "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
