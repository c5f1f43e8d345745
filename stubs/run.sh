#!/usr/bin/env bash
# Starts the stand-in devices (stubs/Devices.java) on virtual serial ports /dev/ttyUSB90-92 (socat pty pairs),
# runs the command given (the program or the tests), then ends what it started. Needs root for the links in /dev.
set -u
cd "$(dirname "$0")/.."
dir=$(mktemp -d)
pids=()
trap 'kill "${pids[@]:3}" 2>/dev/null; wait "${pids[@]:3}" 2>/dev/null; kill "${pids[@]}" 2>/dev/null; rm -rf "$dir"' EXIT
n=90
for dev in io modbus qci; do
  socat pty,raw,echo=0,link=/dev/ttyUSB$n pty,raw,echo=0,link="$dir/$dev" & pids+=($!)
  n=$((n + 1))
done
for dev in io modbus qci; do
  for i in $(seq 50); do [ -e "$dir/$dev" ] && break; sleep 0.1; done
done
java stubs/Devices.java "$dir/io" "$dir/modbus" "$dir/qci" "$dir/ready" & pids+=($!)
for i in $(seq 100); do [ -e "$dir/ready" ] && break; sleep 0.1; done
"$@"
