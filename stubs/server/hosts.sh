#!/bin/bash
# Part of the server's stand-in: maps the host names the app's code uses (hosts.txt) to this machine
# (127.0.0.1) in /etc/hosts, adding only the lines that are missing. Run as root (CI and the start command do).
for h in $(grep -v "^#" "$(dirname "$0")/hosts.txt"); do
  grep -qE "^127\.0\.0\.1[[:space:]]+$h([[:space:]]|$)" /etc/hosts || echo "127.0.0.1 $h" >> /etc/hosts
done
