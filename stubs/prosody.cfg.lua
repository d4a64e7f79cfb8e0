-- The IM server's config: Prosody 0.12 from Debian, the SDK's XMPP server (not a stand-in).
-- Start: IM_DIR=/tmp/kefu-im prosody -F --config stubs/prosody.cfg.lua  (stubs/start does it)
local dir = os.getenv("IM_DIR") or "/tmp/kefu-im"
run_as_root = true
daemonize = false
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
certificates = dir .. "/data"
log = { { levels = { min = "info" }, to = "file", filename = dir .. "/prosody.log" } }
plugin_paths = { os.getenv("PWD") .. "/stubs/prosody" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = {}
modules_enabled = { "roster", "saslauth", "disco", "register", "ping", "offline", "vcard_legacy",
	"presence", "message", "iq", "version", "plain_errors" }
modules_disabled = { "s2s", "s2s_auth_certs", "tls" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
min_seconds_between_registrations = 0

VirtualHost "easemob.com"

Component "conference.easemob.com" "muc"
	restrict_room_creation = false
	muc_room_locking = false
