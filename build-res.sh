#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path (test-scope ones on the
# test class path) and runs Debian's aapt over our res and theirs. Called by the pom.
# Arguments: aar folder, generated R folder, target folder, framework-res.apk.
set -euo pipefail
aars=$1 gen=$2 target=$3 framework=$4
mkdir -p "$gen" "$target/classes" "$target/test-classes"
res=(-S src/main/res)
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  case $(basename "$dir") in monitor-*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  case $(basename "$dir") in react-android-*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" --custom-package info.zalvirex.passport \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.transition:androidx.viewpager2:com.google.android.material \
  -J "$gen" -F "$target/resources.ap_"
# The first commit keeps its own R for RecyclerView.
rm -f "$gen/androidx/recyclerview/R.java"
