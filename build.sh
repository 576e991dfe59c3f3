#!/bin/bash
# The one command, from a clean checkout:  bash build.sh [maven args]   (default: test)
# 1. AndroidX POMs name AAR modules without <type>aar</type> and pin siblings with exact ranges,
#    so Maven can neither download them (it asks for .jar) nor settle versions. So, before Maven:
#    collect the graph of profile "graph" from POMs only, keep the highest version of each
#    artifact, fetch the AARs, save each classes.jar as <artifact>-<version>.jar in the file repo
#    target/aar/repo, and write the graph flat (no transitives) as POMs local.aar:main/test.
# 2. Maven calls `build.sh res <local-repo>` in generate-sources: aapt compiles app + library
#    resources into target/aar/resources.ap_ (for Robolectric) and writes R.java for every
#    library package. The app's own R.java is checked in, so aapt's copy of it is deleted.
set -euo pipefail
cd "$(dirname "$0")"
A=target/aar
if [ "${1:-}" = res ]; then
  FW=/usr/share/android-framework-res/framework-res.apk   # Android 10; aapt v1 cannot read android-all 15's resources.arsc
  rm -rf $A/x target/generated-sources/r; mkdir -p $A/x target/generated-sources/r
  S=(); P=()
  for aar in $(find $A/repo -name '*.aar' | sort); do
    d=$A/x/$(echo "${aar#$A/repo/}" | tr / _); mkdir -p "$d"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
    [ -d "$d/res" ] && S+=(-S "$d/res")
    [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  # aapt v1 predates aapt2's <id name="x"/> shorthand; Android 10's framework-res lacks android:lStar (API 31)
  find $A/x -path '*/res/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
  aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 24 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${S[@]}" \
    --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" \
    -J target/generated-sources/r -F $A/resources.ap_
  APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
  rm -f target/generated-sources/r/${APP//.//}/R.java
  mkdir -p target/test-classes/com/android/tools
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$A/resources.ap_" "$APP" \
    > target/test-classes/com/android/tools/test_config.properties
  exit 0
fi

command -v aapt >/dev/null || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null; }
M2=$(mvn -q -Dstyle.color=never help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed "s/\x1b\[[0-9;]*m//g")
rm -rf $A "$M2/local/aar"; mkdir -p $A/repo/local/aar/main/1 $A/repo/local/aar/test/1
mvn -q -Dstyle.color=never -Dgraph org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile=$A/tree.txt
# "group artifact version scope" with the highest version and the widest scope of each artifact
sed '1d;s/\x1b\[[0-9;]*m//g;s/^[-+|\\ ]*//' $A/tree.txt | awk -F: 'NF==5 && $5!="provided"{print $1, $2, $4, ($5=="test"?"test":"main")}' \
  | sort -k1,2 -k3,3V | awk '{k=$1" "$2; v[k]=$3; if(!(k in s)||$4=="main") s[k]=$4} END{for(k in v) print k, v[k], s[k]}' \
  | sort > $A/flat.txt
dep() { echo "<dependency><groupId>$1</groupId><artifactId>$2</artifactId><version>$3</version>$4<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; }
pom() { echo "<project><modelVersion>4.0.0</modelVersion><groupId>local.aar</groupId><artifactId>$1</artifactId><version>1</version><packaging>pom</packaging><dependencies>"; cat; echo '</dependencies></project>'; }
while read g a v s; do
  if grep -qs "<packaging>aar</packaging>" "$M2/${g//.//}/$a/$v/$a-$v.pom"; then dep $g $a $v "<type>aar</type>"; fi
done < $A/flat.txt | pom aars > $A/aars.xml
mvn -q -f $A/aars.xml dependency:copy-dependencies -Dmdep.useRepositoryLayout=true -DoutputDirectory="$PWD/$A/repo"
for s in main test; do
  while read g a v sc; do
    [ $sc = $s ] || continue
    f=$A/repo/${g//.//}/$a/$v/$a-$v
    if [ -f $f.aar ]; then   # AAR: its classes.jar; KMP root AARs without classes.jar are skipped
      unzip -l $f.aar classes.jar >/dev/null 2>&1 || continue
      unzip -p $f.aar classes.jar > $f.jar
    fi
    dep $g $a $v ''
  done < $A/flat.txt | pom $s > $A/repo/local/aar/$s/1/$s-1.pom
done
[ $# -eq 0 ] && set -- test
# 3. The stand-ins of stubs/ serve the catalog, covers and streams while Maven runs.
bash stubs/server.sh start
trap 'bash stubs/server.sh stop' EXIT
mvn "$@"
