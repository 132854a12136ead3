#!/bin/bash
# Builds the device stand-ins into OUTDIR (default target/native): libtriger_key.so and
# libextrgb_led.so (JNI stand-ins for the trigger key and the LED) and ssi_decoder_peer (the
# serial barcode decoder on a pseudo-terminal). Needs gcc and a JDK (JAVA_HOME or javac on PATH).
set -e
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:-target/native}"
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
fi
mkdir -p "$out"
inc="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
gcc -O2 -Wall -shared -fPIC $inc -o "$out/libtriger_key.so" "$here/triger_key.c"
gcc -O2 -Wall -shared -fPIC $inc -o "$out/libextrgb_led.so" "$here/extrgb_led.c"
gcc -O2 -Wall -o "$out/ssi_decoder_peer" "$here/ssi_decoder_peer.c"
