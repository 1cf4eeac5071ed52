#!/usr/bin/env bash
# Starts the chat server (Debian's prosody, configured by prosody.cfg.lua beside this file) in the
# background unless something already listens on 127.0.0.1:5222, then waits until it does.
cd "$(dirname "$0")"
port_open() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if ! port_open; then
	mkdir -p /tmp/newfox-prosody
	nohup prosody --config "$PWD/prosody.cfg.lua" -F > /tmp/newfox-prosody/console.log 2>&1 &
	for i in $(seq 1 50); do port_open && break; sleep 0.2; done
fi
port_open || { echo "prosody did not start" >&2; cat /tmp/newfox-prosody/console.log >&2; exit 1; }
echo "chat server on 127.0.0.1:5222"
