#!/usr/bin/env bash
# nukIM@S-2 を起動する。ビルド (mvn package) の後に使う。
#   ./start.sh [mac|windows] [--cuda|--atistream]
# mac (既定): Mac OS X ホストの代用品 (QuickTime for Java, Apple の Java 拡張) で動かす。
# windows: Windows ホストの代用品 (DirectShow, クリップボード) で動かす。QuickTime はない。
# --cuda / --atistream: GPU の代用品ライブラリをライブラリパスに加える。
set -e
here=$(cd "$(dirname "$0")" && pwd)
target="$here/target"
host=mac
libpath="$target/native"
for arg in "$@"; do
    case "$arg" in
        mac|windows) host=$arg ;;
        --cuda) libpath="$libpath:$target/native-cuda" ;;
        --atistream) libpath="$libpath:$target/native-atistream" ;;
        *) echo "usage: $0 [mac|windows] [--cuda|--atistream]" >&2; exit 2 ;;
    esac
done
jar=$(ls "$target"/nukimas2-*.jar | grep -v -- -stubs.jar | head -1)
cp="$jar:$target/lib/*"
if [ "$host" = mac ]; then
    mkdir -p "$HOME/Documents"
    osname="Mac OS X"
    cp="$cp:$(ls "$target"/nukimas2-*-stubs.jar)"
else
    win="${NUKIMAS2_WINDOWS_HOME:-$HOME/.nukimas2-windows}"
    export USERPROFILE="$win/user" ALLUSERSPROFILE="$win/all"
    mkdir -p "$USERPROFILE/My Documents" "$ALLUSERSPROFILE"
    osname="Windows XP"
fi
exec java -Duser.home="$HOME" -Dnukimas2.os.name="$osname" -Djava.library.path="$libpath" -cp "$cp" ch.welrorel.nukimas2.Main
