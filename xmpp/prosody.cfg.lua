-- Prosody, the XMPP server of the XMPP module's tests and example (xmpp/prosody.sh runs it).
-- Its files live in target/prosody, made by xmpp/prosody.sh: data_path is relative to the project root,
-- certificates to this folder.
run_as_root = true
pidfile = "prosody.pid" -- in data_path
data_path = "target/prosody/data"
log = { info = "*console" }
modules_enabled = { "roster", "saslauth", "tls", "disco", "presence", "message", "iq" }
c2s_ports = { 5222 }
s2s_ports = { }
c2s_require_encryption = true
authentication = "internal_plain"
storage = "internal"
certificates = "../target/prosody"

VirtualHost "localhost"
    ssl = { certificate = "../target/prosody/localhost.crt", key = "../target/prosody/localhost.key" }
