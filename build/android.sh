#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support-library AARs (classes onto the compile and
# test classpath, res/ to aapt), then compiles the app's res/ with theirs into R.java and the
# resources apk that Robolectric loads.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r
for f in $t/aars/*.aar; do
    name=$(basename "$f" .aar)
    d=$t/aar/$name
    if [ ! -d "$d" ]; then
        unzip -q -o "$f" -d "$d"
    fi
    # androidx.test pieces are only needed by Robolectric itself
    case $name in androidx.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res \
    -S $t/aar/com.android.support.appcompat-v7/res \
    -S $t/aar/com.android.support.recyclerview-v7/res \
    -A src/main/assets \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview \
    -J $t/generated-sources/r \
    -F $t/resources.ap_
