#!/usr/bin/env bash
# Packages src/main/res and src/main/assets with aapt into target/resources.ap_, pinning each resource to the id that the
# given R.java holds (public.xml and ids.xml made here from R.java), and writes the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
rm -rf "$out/res" && mkdir -p "$out/res" "$out/test-classes/com/android/tools"
cp -r src/main/res/. "$out/res/"
python3 build/public.py src/main/java/com/bt/voiceapps/ova/R.java "$out/res"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S "$out/res" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
here=$(pwd)
[ -f "$out/monitor/monitor.aar" ] && (cd "$out/monitor" && jar xf monitor.aar classes.jar)
apk=$out/resources.ap_; case $apk in /*) ;; *) apk=$here/$apk;; esac
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$apk
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_custom_package=com.bt.voiceapps.ova
PROPS
