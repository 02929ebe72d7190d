#!/bin/sh
# Runs the stand-in board (stubs.board.Board) on a serial line for a try of the burner's serial jobs,
# as root: a network namespace hiboard joined to this machine by a veth pair (198.51.100.1 here,
# 198.51.100.2 on the board), a pty pair made by socat (<folder>/tty for the burner, <folder>/tty.board
# for the board), the burner's config/burn.config pointed at both (mode net), and the board in the
# namespace with its flash image <folder>/flash.bin and its other ports on the Unix socket
# <folder>/board.sock, until stopped; then it removes them again.
# usage: stubs/board-serial.sh <hiburn install folder> <folder> [Board options, e.g. --media nand]
set -e
hiburn=$1
dir=$(realpath "$2")
shift 2
classes=$(dirname "$(realpath "$0")")/target/classes
mkdir -p "$dir"
cleanup() {
	trap - EXIT INT TERM
	kill $socat $board 2>/dev/null || true
	ip netns del hiboard 2>/dev/null || true
	ip link del hiburn0 2>/dev/null || true
	exit
}
ip netns add hiboard
trap cleanup EXIT INT TERM
ip link add hiburn0 type veth peer name eth0 netns hiboard
ip addr add 198.51.100.1/24 dev hiburn0
ip link set hiburn0 up
ip -n hiboard addr add 198.51.100.2/24 dev eth0
ip -n hiboard link set eth0 up
sed -i -e "s|^comport=.*|comport=$dir/tty|" -e 's|^serverip=.*|serverip=198.51.100.1|' \
	-e 's|^ipaddr=.*|ipaddr=198.51.100.2|' -e 's|^netmask=.*|netmask=255.255.255.0|' \
	-e 's|^gatewayip=.*|gatewayip=198.51.100.1|' -e 's|^mode=.*|mode=net|' "$hiburn/config/burn.config"
socat pty,raw,echo=0,link="$dir/tty" pty,raw,echo=0,link="$dir/tty.board" &
socat=$!
while [ ! -e "$dir/tty.board" ]; do sleep 0.1; done
ip netns exec hiboard java -cp "$classes" stubs.board.Board --serial "$dir/tty.board" --flash "$dir/flash.bin" --socket "$dir/board.sock" "$@" &
board=$!
wait $board
