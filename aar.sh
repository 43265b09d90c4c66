#!/usr/bin/env bash
# pom.xml 於 generate-sources 呼叫：解開 target/aar 的每個 AAR，classes.jar 放進 target/classes，
# 再以 Debian 的 aapt 連結 src/main/res 與各 AAR 的 res/，產生 target/resources.ap_ 與函式庫的 R。
set -e
cd "$(dirname "$0")/target"
rm -rf aar-x gen && mkdir -p aar-x classes gen
res=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    # aapt 1 不認得 <id name="…"/> 的簡寫
    [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
# 程式的 R 是手寫的 src/main/java/.../R.java
rm gen/com/example/sleeptracker/R.java
