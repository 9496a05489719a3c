#!/usr/bin/env bash
# Builds the C stand-ins of the native libraries in stubs/native into target/native, which the
# tests put on java.library.path. $1 is the JDK's home (for the JNI headers).
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
for c in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "target/native/lib$(basename "$c" .c).so" "$c" -lm
done
