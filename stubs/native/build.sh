#!/bin/sh
# Builds each stand-in native library (stubs/native/*.c) as lib<name>.so into the folder given.
set -e
out="$1"
mkdir -p "$out"
jni="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/include"
for src in "$(dirname "$0")"/*.c; do
  name=$(basename "$src" .c)
  gcc -shared -fPIC -I"$jni" -I"$jni/linux" -o "$out/lib$name.so" "$src"
done
