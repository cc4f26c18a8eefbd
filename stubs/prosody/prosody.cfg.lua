-- prosody config for the app's XMPP server on this machine (started by stubs/servers.sh).
-- Plain c2s on 127.0.0.1:15222, domain "localhost", MUC "conference.localhost"; data under /tmp.
run_as_root = true
pidfile = "/tmp/quadera-servers/prosody.pid"
data_path = "/tmp/quadera-servers/prosody"
certificates = "/tmp/quadera-servers"
log = { info = "/tmp/quadera-servers/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }
s2s_ports = { }
http_ports = { }
https_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true
modules_enabled = {
    "roster"; "saslauth"; "disco"; "ping"; "register"; "vcard"; "blocklist";
    "private"; "mam"; "carbons"; "offline"; "posix";
}

VirtualHost "localhost"

Component "conference.localhost" "muc"
