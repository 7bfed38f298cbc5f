#!/usr/bin/env bash
# STAND-IN for the desk's cards: socat makes the four virtual serial lines that install/ports.ini
# names (stubs/tty/console1, dsp1, console2, dsp2), and a card.CardStandIn runs on the far end of
# each (stubs/tty/<line>.card), saving the files it receives under stubs/received/<line>/.
# Runs until it is stopped. Start it from the repo root after `mvn package`.
cd "$(dirname "$0")/.." || exit 1
mkdir -p stubs/tty
trap 'kill $(jobs -p) 2>/dev/null' EXIT
for line in console1 dsp1 console2 dsp2; do
    rm -f stubs/tty/$line stubs/tty/$line.card
    socat pty,raw,echo=0,link=stubs/tty/$line pty,raw,echo=0,link=stubs/tty/$line.card &
    while [ ! -e stubs/tty/$line.card ]; do sleep 0.1; done
    java -cp target/progutility.jar card.CardStandIn stubs/tty/$line.card stubs/received/$line &
done
wait
