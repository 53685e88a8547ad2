#!/bin/bash
# Stand-in for a PC's SMB file share on the LAN: Debian's smbd, run as root in the foreground
# with its own config, listening on loopback only at the given port.
#   stubs/samba/samba.sh <dir> <port>
# <dir> gets the config, all of smbd's state, and two shares of placeholder media made by ffmpeg:
#   "media"   guest access (any unknown user name logs in as guest)
#   "private" user "lanronia", password "tvpass123" (a wrong password is refused)
set -euo pipefail
dir=$1 port=$2
mkdir -p "$dir"/{lock,state,cache,private,run,ncalrpc,media/Movies,user/Movies}
clip() {
  ffmpeg -loglevel error -y -f lavfi -i "color=c=$1:s=160x90:r=10:d=1" \
    -c:v libx264 -pix_fmt yuv420p -movflags +faststart "$2"
}
for share in media user; do
  clip navy "$dir/$share/Movies/ep2.mp4"
  clip teal "$dir/$share/Movies/ep10.mp4"
done
chmod -R a+rX "$dir"
id lanronia >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin lanronia
cat > "$dir/smb.conf" <<CONF
[global]
  server role = standalone server
  smb ports = $port
  interfaces = lo
  bind interfaces only = yes
  disable netbios = yes
  lock directory = $dir/lock
  state directory = $dir/state
  cache directory = $dir/cache
  private dir = $dir/private
  pid directory = $dir/run
  ncalrpc dir = $dir/ncalrpc
  passdb backend = tdbsam:$dir/private/passdb.tdb
  log file = $dir/smbd.log
  map to guest = Bad User
  guest account = nobody
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
[media]
  path = $dir/media
  guest ok = yes
  read only = yes
[private]
  path = $dir/user
  valid users = lanronia
  read only = yes
CONF
printf 'tvpass123\ntvpass123\n' | smbpasswd -c "$dir/smb.conf" -s -a lanronia >/dev/null
exec smbd --foreground --debug-stdout -s "$dir/smb.conf"
