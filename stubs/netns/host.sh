#!/bin/bash
# Stands in for the open web a phone casts from: a test host at 203.0.113.2 (TEST-NET), which the
# app treats as a public address while it refuses loopback and private ones. Makes the network
# namespace "castnet" with a veth pair (203.0.113.1 here, 203.0.113.2 inside), runs www.py in it,
# passes on its READY, and when told to stop (TERM) or when its parent has gone, stops the server
# and removes the namespace. Needs root and iproute2. Usage: bash stubs/netns/host.sh
set -e
cd "$(dirname "$0")"
ip netns del castnet 2>/dev/null || true
ip netns add castnet
ip link add castnet0 type veth peer name castnet1
ip link set castnet1 netns castnet
ip addr add 203.0.113.1/24 dev castnet0
ip link set castnet0 up
ip netns exec castnet ip addr add 203.0.113.2/24 dev castnet1
ip netns exec castnet ip link set castnet1 up
ip netns exec castnet ip link set lo up
set +e
trap 'kill $pid 2>/dev/null; ip netns del castnet 2>/dev/null' EXIT
trap 'exit 0' TERM INT
ip netns exec castnet python3 www.py &
pid=$!
parent=$PPID
while kill -0 $parent 2>/dev/null && kill -0 $pid 2>/dev/null; do sleep 1; done
