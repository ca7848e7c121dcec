#!/usr/bin/env bash
# The Android part of the Maven build (run by maven-antrun-plugin in generate-sources, from the project root):
# unpacks the AARs that maven-dependency-plugin collected in target/aars, puts their classes on the class path
# (target/classes), links the app's resources with theirs by Debian's aapt into R.java and the resource apk that
# Robolectric reads, writes each library's R from its R.txt with the app's final ids, and builds the keys stand-in.
set -euo pipefail
T=$(realpath -m "${BUILD_DIR:-target}")
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/native src/main/assets

# 1. Unpack each AAR once (again when the AAR list changes: stale copies break aapt).
ls $T/aars > $T/aar-list.new
if ! cmp -s $T/aar-list.new $T/aar-list; then
  rm -rf $T/aar/* $T/generated-sources/r/*
  for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" '*.class' -d $T/classes || true; }
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" '*.class' -d $T/classes || true; }; done
    # aapt 10 lacks forms that newer AARs use in values: <id name=.../> and a format on an android: attr.
    find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    # nor an @id/ that comes before its @+id/ in a layout.
    find "$d" -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  done
  mv $T/aar-list.new $T/aar-list
fi

# 2. Link the resources: the app's first (highest priority), then each library's.
res=(); [ -d src/main/res ] && res=(-S src/main/res)
for d in $T/aar/*/; do [ -d "$d/res" ] && res+=(-S "$d/res"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK_RES" -J $T/generated-sources/r --custom-package com.aparajitha.obsanex \
  --output-text-symbols $T/generated-sources/r -F $T/resources.ap_

# 3. Each library reads its own R: write it from the library's R.txt with the ids the app's R.txt holds.
python3 tools/library-r.py $T/generated-sources/r/R.txt $T/aar $T/generated-sources/r

# 4. Robolectric's view of the app.
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.aparajitha.obsanex
EOF

# 5. The keys stand-in (JNI), for the machine it runs on.
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" stubs/keys/keys.c -o $T/native/libkeys.so
