-- Stand-in config for the real XMPP server the SDK talks to (UrlConst.OPEN_FIRE_URL = chat.svc.example:5222),
-- run here with Debian's prosody 0.12 by stubs.Servers: prosody --config stubs/prosody/prosody.cfg.lua
-- The folder for the pid file, data and log comes from the environment variable YST_PROSODY_DIR (set by Servers).
local dir = os.getenv("YST_PROSODY_DIR") or "/tmp/yst-prosody"

run_as_root = true
daemonize = false
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
log = { info = dir .. "/prosody.log" }
certificates = dir -- no TLS here; an existing folder keeps the certificate index quiet

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

-- Accounts are made by in-band registration (the backend's register action, Servers for agents).
allow_registration = true

-- offline (stored messages), presence, message, iq and c2s load by default; no server-to-server.
modules_enabled = { "roster", "saslauth", "disco", "register", "ping" }
modules_disabled = { "s2s", "s2s_auth_certs" }

VirtualHost "chat.svc.example"
