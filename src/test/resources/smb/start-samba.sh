# Sourced by .ci/run (". src/test/resources/smb/start-samba.sh"): starts smbd (SMB1 allowed) on a free
# loopback port with share "share" (user "user", password "secret", or guest) and exports SMB_DIR and
# SMB_PORT for the Smb tests. Needs the samba package.
SMB_DIR=$(mktemp -d /tmp/smb.XXXXXX)
SMB_PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
export SMB_DIR SMB_PORT
mkdir -p "$SMB_DIR/share" "$SMB_DIR/private" "$SMB_DIR/lock" "$SMB_DIR/state" "$SMB_DIR/cache" "$SMB_DIR/ncalrpc"
id user >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin user
SMB_CONF="$SMB_DIR/smb.conf"
sed -e "s|@SMB_DIR@|$SMB_DIR|g" -e "s|@SMB_PORT@|$SMB_PORT|g" "$(dirname "${BASH_SOURCE[0]}")/smb.conf" > "$SMB_CONF"
printf 'secret\nsecret\n' | smbpasswd -c "$SMB_CONF" -s -a user >/dev/null
smbd -D -s "$SMB_CONF"
