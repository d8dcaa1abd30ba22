#!/bin/sh
# Run by maven-antrun-plugin in generate-sources (pom.xml), after dependency:copy-dependencies put every
# AAR in target/dependency. Puts the AARs' classes into target/classes, links src/main/res plus the libraries'
# res with aapt v1 into target/app.ap_ (read by Robolectric) and compiles the R classes it generates.
set -e
cd "$(dirname "$0")/target"
rm -rf libres r && mkdir -p classes libres r
S= P=
for f in dependency/*.aar; do
  n=$(basename $f .aar) d=${f%.aar}
  unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -n "$(ls -A $d/res 2>/dev/null)" ] || continue
  cp -r $d/res libres/$n
  # aapt v1 rejects the <id name="x"/> tag and a format="..." on references to android: attrs
  find libres/$n -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e '/name="android:/s/ format="[^"]*"//' {} +
  S="$S -S libres/$n"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J r -F app.ap_
javac -d classes $(find r -name R.java)
