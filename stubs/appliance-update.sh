#!/bin/sh
# Stand-in for the appliance update scripts that DefaultUpdateApiServiceImpl runs.
# It answers from the appliance files the update settings point at (src/main/resources/update):
#   version <file>             current version "X.Y.Z-BUILD" (the contents of the version file, no newline)
#   build <glob>               build number of an installed image, from its tnt-release-<ver>-<build>*.rpm
#   latest|download <status> <details>
#                              fetch the update on offer: fails when the status file offers none
#                              (empty, "0", "e" or "s"); takes a second like a transfer
#   install <image>            install an uploaded image: fails when it is missing or empty
# Exit 0 = success; the message of a failure goes to stderr.
case "$1" in
version)
	printf '%s' "$(cat "$2")" ;;
build)
	for f in $2; do
		[ -f "$f" ] || { echo "no image package at $2" >&2; exit 1; }
		b=${f##*/tnt-release-}; b=${b#*-}; printf '%s' "${b%%.*}"; exit 0
	done ;;
latest|download)
	s=$(cat "$2" 2>/dev/null)
	case "$s" in ""|0|e|s) echo "no update available" >&2; exit 1 ;; esac
	sleep 1
	echo "fetched $(cat "$3" 2>/dev/null || echo "$s")" ;;
install)
	[ -s "$2" ] || { echo "image $2 missing or empty" >&2; exit 1; }
	echo "installed $2" ;;
*)
	echo "usage: $0 version|build|latest|download|install ..." >&2; exit 2 ;;
esac
