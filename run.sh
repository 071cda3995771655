#!/usr/bin/env bash
# Starts jRemote: first the PC stand-in (stubs/Winamp.java) serving the music folders given,
# then the phone, MicroEmulator's window running the MIDlet. Both run on BlueCove's emulated
# radio, joined through its RMI service on a loopback port. Closing the window stops the stand-in;
# Enter in this console closes Winamp on the PC.
set -e
[ $# -gt 0 ] || { echo "usage: $0 <music folder> [more folders]"; exit 1; }
folders=(); for f in "$@"; do folders+=("$(realpath "$f")"); done
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/jRemote.jar:target/test-classes:$(cat target/classpath.txt)"
port=${JREMOTE_RMI_PORT:-8090}
java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true -Dbluecove.emu.rmiRegistryPort=$port \
  -cp "$cp" Winamp "${folders[@]}" <&0 &
pc=$!
trap 'kill $pc 2>/dev/null' EXIT
until (: </dev/tcp/localhost/$port) 2>/dev/null; do kill -0 $pc || exit 1; sleep 1; done
java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=$port \
  -cp "$cp" org.microemu.app.Main --device org/microemu/device/default/jremote.xml --quit jRemote
