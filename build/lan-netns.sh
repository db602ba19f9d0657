#!/usr/bin/env bash
# The LAN test's second host: a network namespace for the light stand-in's LAN side (light.LanLight),
# joined to the phone's side (the test JVM) by a veth pair, addresses of these two hosts only:
#   phone 10.254.0.1/30 (in the root namespace, or in PHONE_NS if given), light 10.254.0.2/30 (in LIGHT_NS).
# Usage (as root): build/lan-netns.sh up LIGHT_NS [PHONE_NS]    makes them (an earlier LIGHT_NS is replaced)
#                  build/lan-netns.sh down LIGHT_NS              removes LIGHT_NS and its veth pair
# Then: mvn -B test -Dlan.netns=LIGHT_NS (run inside PHONE_NS if one was given).
set -euo pipefail
cmd=${1:?up or down}; ns=${2:?light namespace}; phone_ns=${3:-}
PHONE_IP=${LAN_PHONE_IP:-10.254.0.1}; LIGHT_IP=${LAN_LIGHT_IP:-10.254.0.2}
p=${ns:0:12}-p; l=${ns:0:12}-l   # the veth ends; interface names have at most 15 characters
in_phone() { if [ -n "$phone_ns" ]; then ip netns exec "$phone_ns" "$@"; else "$@"; fi; }
down() {
  ip netns pids "$ns" 2>/dev/null | xargs -r kill 2>/dev/null || true
  ip netns del "$ns" 2>/dev/null || true      # takes the veth pair with it
  ip link del "$p" 2>/dev/null || true
}
case $cmd in
  up)
    down
    if [ -n "$phone_ns" ] && [ ! -e "/var/run/netns/$phone_ns" ]; then
      ip netns add "$phone_ns"
      ip -n "$phone_ns" link set lo up
    fi
    ip netns add "$ns"
    ip -n "$ns" link set lo up
    ip link add "$p" type veth peer name "$l"
    ip link set "$l" netns "$ns"
    [ -z "$phone_ns" ] || ip link set "$p" netns "$phone_ns"
    in_phone ip addr add "$PHONE_IP/30" dev "$p"
    in_phone ip link set "$p" up
    ip -n "$ns" addr add "$LIGHT_IP/30" dev "$l"
    ip -n "$ns" link set "$l" up
    ;;
  down) down ;;
  *) echo "usage: $0 up|down LIGHT_NS [PHONE_NS]" >&2; exit 2 ;;
esac
