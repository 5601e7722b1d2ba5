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
pgrep -x pcscd >/dev/null || $SUDO pcscd
[ -e /tmp/.X11-unix/X99 ] || (Xvfb :99 >/dev/null 2>&1 &)
sleep 1
