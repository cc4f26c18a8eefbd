#!/usr/bin/env bash
# Starts or stops the app's servers on 127.0.0.1: prosody (XMPP c2s 15222, domain localhost, MUC
# conference.localhost) and the backend stand-in (HTTP 18080). Data and logs: /tmp/quadera-servers
# (backend.log holds the registration codes sent "by SMS"). Run as root (prosody runs as root here).
# Usage: bash stubs/servers.sh start|stop, or run CMD...: starts them, runs CMD, stops them, exits as CMD.
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DATA=/tmp/quadera-servers
CFG=$ROOT/stubs/prosody/prosody.cfg.lua
GSON=${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar}

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_port() { # port, wanted state (up|down)
    for _ in $(seq 1 150); do
        if up "$1"; then [ "$2" = up ] && return 0; else [ "$2" = down ] && return 0; fi
        sleep 0.2
    done
    echo "port $1 not $2" >&2; return 1
}

start() {
    mkdir -p "$DATA/prosody" "$DATA/backend"
    if up 15222; then echo "prosody: port 15222 already answers"; else
        setsid prosody --config "$CFG" -F >> "$DATA/prosody.out" 2>&1 < /dev/null &
    fi
    if up 18080; then echo "backend: port 18080 already answers"; else
        CP="$ROOT/target/classes"
        # a fresh machine may not have the Gson jar yet
        [ -f "$GSON" ] || mvn -q -B dependency:get -Dartifact=com.google.code.gson:gson:2.11.0 > /dev/null || return 1
        if [ ! -f "$CP/backend/Backend.class" ] || [ -n "$(find "$ROOT/stubs/backend" -name '*.java' -newer "$CP/backend/Backend.class")" ]; then
            CP="$DATA/classes"; mkdir -p "$CP"
            javac -nowarn -d "$CP" -cp "$GSON" "$ROOT"/stubs/backend/*.java || return 1
        fi
        setsid java -cp "$CP:$GSON" backend.Backend 18080 "$DATA/backend" "$CFG" >> "$DATA/backend.log" 2>&1 < /dev/null &
        echo $! > "$DATA/backend.pid"
    fi
    wait_port 15222 up || { tail -5 "$DATA/prosody.out" "$DATA/prosody.log" >&2; return 1; }
    wait_port 18080 up || { tail -5 "$DATA/backend.log" >&2; return 1; }
    echo "servers up: xmpp 127.0.0.1:15222, backend http://127.0.0.1:18080 (logs in $DATA)"
}

stop() {
    for f in "$DATA/prosody.pid" "$DATA/backend.pid"; do
        [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null
        rm -f "$f"
    done
    wait_port 15222 down && wait_port 18080 down && echo "servers stopped"
}

case "$1" in
    start) start ;;
    stop) stop ;;
    run) shift; start || exit 1; "$@"; rc=$?; stop; exit $rc ;;
    *) echo "usage: $0 start|stop|run CMD..." >&2; exit 2 ;;
esac
