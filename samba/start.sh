#!/usr/bin/env bash
# Starts the real Samba server from Debian's samba package for the tests and the example: smbd
# serves a writable share on 127.0.0.1:445 to a user with a password, and nmbd answers NetBIOS
# name queries inside a network namespace of the project's own, joined to this machine by a veth
# pair. Settings come from server.properties beside this script. Runs as root; can be run again.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
. "$here/server.properties"
run=$here/run
conf=$run/smb.conf

if ! command -v smbd >/dev/null || ! command -v nmbd >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q samba
fi

mkdir -p "$run/share" "$run/state" "$run/lock" "$run/cache" "$run/pid" "$run/private" "$run/log"
id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
chown "$user" "$run/share"

cat > "$conf" <<CONF
[global]
    netbios name = $netbios_name
    workgroup = WORKGROUP
    interfaces = 127.0.0.1 $nmbd_address/30
    bind interfaces only = yes
    smb ports = 445
    state directory = $run/state
    lock directory = $run/lock
    cache directory = $run/cache
    pid directory = $run/pid
    private dir = $run/private
    log file = $run/log/%m.log
    load printers = no
    printcap name = /dev/null
    disable spoolss = yes

[$share]
    path = $run/share
    read only = no
    valid users = $user
CONF
printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$conf" -a -s "$user" >/dev/null

ip netns add "$namespace" 2>/dev/null || true
ip link show "${namespace}0" >/dev/null 2>&1 || ip link add "${namespace}0" type veth peer name "${namespace}1" netns "$namespace"
ip addr replace "$host_address/30" dev "${namespace}0"
ip link set "${namespace}0" up
ip -n "$namespace" addr replace "$nmbd_address/30" dev "${namespace}1"
ip -n "$namespace" link set "${namespace}1" up
ip -n "$namespace" link set lo up

running() { [ -f "$run/pid/$1.pid" ] && kill -0 "$(cat "$run/pid/$1.pid")" 2>/dev/null; }
running smbd || smbd -D -s "$conf"
running nmbd || ip netns exec "$namespace" nmbd -D -s "$conf"

for i in $(seq 30); do
    if ss -ltn | grep -q '127.0.0.1:445 ' && nmblookup -A "$nmbd_address" 2>/dev/null | grep -q "$netbios_name"; then
        echo "Samba is up: smb://127.0.0.1/$share/ (user $user), NetBIOS name $netbios_name at $nmbd_address"
        exit 0
    fi
    sleep 1
done
echo "Samba did not start; see $run/log" >&2
exit 1
