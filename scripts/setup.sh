#!/usr/bin/env bash
# Installs and starts what the card and the applet need: Debian's pcscd with the vsmartcard
# virtual reader (vpcd), and Xvfb for the applet's display :99.
set -e
SUDO=
[ "$(id -u)" = 0 ] || SUDO=sudo
if ! dpkg -s pcscd vsmartcard-vpcd xvfb >/dev/null 2>&1; then
    $SUDO apt-get update -qq
    $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq pcscd vsmartcard-vpcd xvfb >/dev/null
fi
# pcscd loads the vpcd driver, which listens on port 35963 (8C7B) for the card
for i in $(seq 40); do
    grep -Eq ':8C7B [0-9A-F]+:0000 0A' /proc/net/tcp /proc/net/tcp6 && break
    pgrep -x pcscd >/dev/null || $SUDO pcscd
    sleep 0.5
done
pgrep -f 'Xvfb :99' >/dev/null || (Xvfb :99 >/dev/null 2>&1 &)
sleep 1
