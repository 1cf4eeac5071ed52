-- Chat server for the app: configuration for Debian's prosody (the real XMPP server), standing in for the
-- product's own chat server (see README). XmppUtils connects to 127.0.0.1:5222, service name "localhost",
-- registers accounts in band and logs in with SASL PLAIN over an unencrypted stream.
-- Start (start.sh beside this file does it): prosody --config <this file> -F
-- Everything it keeps (accounts, rosters, vCards, offline messages) lives under /tmp/newfox-prosody.

-- The checks and CI run as root; prosody refuses root unless told otherwise.
run_as_root = true

-- Data, pid file and log all under /tmp/newfox-prosody.
data_path = "/tmp/newfox-prosody"
pidfile = "/tmp/newfox-prosody/prosody.pid"
log = {
	{ levels = { min = "info" }, to = "console" };
	{ levels = { min = "info" }, to = "file", filename = "/tmp/newfox-prosody/prosody.log" };
}

-- Client connections on this machine only; no server-to-server, no HTTP.
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
s2s_interfaces = { }

modules_enabled = {
	"roster";   -- friends: roster items and subscriptions
	"saslauth"; -- login
	"disco";
	"vcard";    -- vcard-temp: nickName, Logo, BUA_Id and the friend-request text
	"register"; -- in-band registration (XEP-0077)
	"ping";
	"private";
}
-- Autoloaded modules this server does not use. "offline" stays: it keeps chat messages and
-- notices for a user who is not logged in.
modules_disabled = {
	"s2s";
	"s2s_auth_certs";
}

-- Accounts are created by the app itself, as often as the tests need.
allow_registration = true
min_seconds_between_registrations = 0

-- No TLS: plain stream, PLAIN authentication allowed on it. No certificates either; the certificate
-- directory points at the (certificate-free) data directory so that prosody finds nothing to load.
certificates = "/tmp/newfox-prosody"
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "localhost"
