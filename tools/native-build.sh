#!/usr/bin/env bash
# Builds the stand-in of the native barcode reader (stubs/native/barcode_library.c) for this machine into
# target/native/libBarcodeLibrary.so, with the running JDK's JNI headers. Runs from Maven's generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=${JAVA_HOME:-}
if [ ! -f "$jdk/include/jni.h" ]; then jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")"); fi
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o target/native/libBarcodeLibrary.so stubs/native/barcode_library.c
