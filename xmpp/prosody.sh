#!/usr/bin/env bash
# Starts (start) or stops (stop) the test XMPP server: Debian's prosody with xmpp/prosody.cfg.lua,
# a self-signed certificate for localhost and the users alice and bob (passwords alicepw, bobpw).
set -euo pipefail
cd "$(dirname "$0")/.."
cfg=xmpp/prosody.cfg.lua dir=target/prosody
case ${1:-start} in
start)
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
  mkdir -p "$dir/data"
  [ -f "$dir/localhost.key" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost -keyout "$dir/localhost.key" -out "$dir/localhost.crt" 2>/dev/null
  prosodyctl --config "$cfg" register alice localhost alicepw
  prosodyctl --config "$cfg" register bob localhost bobpw
  nohup prosody -F --config "$cfg" > "$dir/prosody.log" 2>&1 &
  for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.1; done
  cat "$dir/prosody.log"; exit 1 ;;
stop)
  [ -f "$dir/data/prosody.pid" ] && kill "$(cat "$dir/data/prosody.pid")" 2>/dev/null || true ;;
esac
