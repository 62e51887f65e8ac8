# Sourced by .ci/run (". src/test/resources/webdav/start-apache.sh"): starts Apache httpd with mod_dav
# on two free loopback ports (http and https, user "user", password "secret") and exports
# WEBDAV_DIR, WEBDAV_PORT, WEBDAVS_PORT for the WebDav tests. Needs the apache2 and openssl packages.
WEBDAV_DIR=$(mktemp -d /tmp/webdav.XXXXXX)
free_port() { python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
WEBDAV_PORT=$(free_port)
WEBDAVS_PORT=$(free_port)
export WEBDAV_DIR WEBDAV_PORT WEBDAVS_PORT
mkdir -p "$WEBDAV_DIR/root" "$WEBDAV_DIR/lock"
chmod 755 "$WEBDAV_DIR"
chmod 777 "$WEBDAV_DIR/root"
chown www-data "$WEBDAV_DIR/lock"
htpasswd -bc "$WEBDAV_DIR/users" user secret 2>/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=127.0.0.1 \
    -keyout "$WEBDAV_DIR/key.pem" -out "$WEBDAV_DIR/cert.pem" 2>/dev/null
apache2 -f "$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/apache2.conf" -k start
