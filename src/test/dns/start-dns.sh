#!/usr/bin/env bash
# Starts BIND on 127.0.0.1:53 with DNSSEC-signed test zones for the DANE tests (DNSSECTest):
# dane.test. holds "3 1 1" TLSA records for _443._tcp.good.dane.test. and _443._tcp.bad.dane.test. with the
# SHA-256 of src/test/resources/dane-key.pem's SubjectPublicKeyInfo; bad's is altered after signing, so its
# signature fails. rollover has that record and one for the key of listed-key.pem; ta has a "2 1 1" trust
# anchor record for the key of listed-key.pem. A signed root zone delegates test., and test. delegates
# dane.test., each with a signed DS record; the root's DS data, the anchor that DNSSEC checks the root's keys
# against, is written to /tmp/dane-dns.anchor. unsigned.test. serves a TLSA record without signatures, and
# island.test. the same record signed, but with no DS record in test.
# Keys are made and the zones signed at every start, so the signatures are current. Needs bind9, bind9-utils
# and openssl; run as root.
set -euo pipefail
key=$(cd "$(dirname "$0")/../resources" && pwd)/dane-key.pem
listed=$(dirname "$key")/listed-key.pem
dir=$(mktemp -d /tmp/dane-dns.XXXXXX)
cd "$dir"
hash=$(openssl pkey -pubin -in "$key" -outform DER | sha256sum | cut -d' ' -f1)
listed_hash=$(openssl pkey -in "$listed" -pubout -outform DER | sha256sum | cut -d' ' -f1)

cat > dane.test.zone <<EOF
\$TTL 300
@ IN SOA ns.dane.test. admin.dane.test. 1 3600 600 86400 300
@ IN NS ns.dane.test.
ns IN A 127.0.0.1
_443._tcp.good IN TLSA 3 1 1 $hash
_443._tcp.bad IN TLSA 3 1 1 $hash
_443._tcp.rollover IN TLSA 3 1 1 $listed_hash
_443._tcp.rollover IN TLSA 3 1 1 $hash
_443._tcp.ta IN TLSA 2 1 1 $listed_hash
EOF
cat > test.zone <<EOF
\$TTL 300
@ IN SOA ns.test. admin.test. 1 3600 600 86400 300
@ IN NS ns.test.
ns IN A 127.0.0.1
dane IN NS ns.dane.test.
ns.dane IN A 127.0.0.1
EOF
cat > root.zone <<EOF
\$TTL 300
@ IN SOA ns.test. admin.test. 1 3600 600 86400 300
@ IN NS ns.test.
test. IN NS ns.test.
ns.test. IN A 127.0.0.1
EOF
cat > unsigned.test.zone <<EOF
\$TTL 300
@ IN SOA ns.test. admin.test. 1 3600 600 86400 300
@ IN NS ns.test.
_443._tcp.host IN TLSA 3 1 1 $hash
EOF
cp unsigned.test.zone island.test.zone

# the child first: signing it writes dsset-dane.test., which -g puts into the parent
for zone in dane.test. island.test. test. .; do
    file=${zone%.}
    file=${file:-root}
    dnssec-keygen -q -a RSASHA256 -b 2048 -f KSK "$zone" >/dev/null
    dnssec-keygen -q -a RSASHA256 -b 1024 "$zone" >/dev/null
    dnssec-signzone -q -S -g -O full -o "$zone" -f "$file.zone.signed" "$file.zone" >/dev/null
done
sed -n 's/^\.[[:space:]]*IN[[:space:]]*DS[[:space:]]*//p' dsset-. | head -1 > /tmp/dane-dns.anchor
# alter bad's signed TLSA data: the last hex digit of the hash
sed -i '/^_443\._tcp\.bad\.dane\.test\.[[:space:]].*IN TLSA/ {s/0$/1/;t;s/.$/0/}' dane.test.zone.signed

cat > named.conf <<EOF
options {
    directory "$dir";
    pid-file "$dir/named.pid";
    listen-on port 53 { 127.0.0.1; };
    listen-on-v6 { none; };
    recursion no;
    dnssec-validation no;
};
zone "dane.test" { type primary; file "$dir/dane.test.zone.signed"; };
zone "test" { type primary; file "$dir/test.zone.signed"; };
zone "." { type primary; file "$dir/root.zone.signed"; };
zone "unsigned.test" { type primary; file "$dir/unsigned.test.zone"; };
zone "island.test" { type primary; file "$dir/island.test.zone.signed"; };
EOF
named -c "$dir/named.conf"
for _ in $(seq 50); do
    dig +short @127.0.0.1 _443._tcp.good.dane.test. TLSA >/dev/null 2>&1 && break
    sleep 0.2
done
echo "DNS for dane.test. on 127.0.0.1:53 ($dir)"
