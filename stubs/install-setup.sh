#!/bin/sh
# Stand-in for the appliance install step (the appliance's installer is not part of this project). It stores,
# once (what is already there stays), what the installer leaves for the program:
#   - the administrator ssadmin in the manual (system) domain: role 600, status ACTIVATED|API_ACCESS, the
#     given password as a salted SHA-256 digest (SecurityUtil.checkDigest: base64(sha256(password+salt)+salt));
#   - the RSA key pair (PKCS#1 PEM, globaloptions.activationkey) and the self-signed certificate
#     (globaloptions.activationcertificate) that sign and check the JWTs. That column is also read as a
#     certificate licence, so the certificate is made already expired: it never passes the licence check;
#   - the portal key pair (tnt_config.portalbase.activationkey) the password utility encrypts with.
# Usage: PGHOST=127.0.0.1 PGPORT=5432 PGUSER=postgres PGDATABASE=stratusphere sh stubs/install-setup.sh <admin password>
# Needs openssl and psql; the program makes the schema at its start, so start it once first.
set -e
[ -n "$1" ] || { echo "usage: $0 <admin password>" >&2; exit 2; }
d=$(mktemp -d)
trap 'rm -rf "$d"' EXIT
openssl rand 8 > "$d/salt"
{ printf '%s' "$1"; cat "$d/salt"; } | openssl dgst -sha256 -binary > "$d/digest"
pw=$(cat "$d/digest" "$d/salt" | openssl base64 -A)
openssl genrsa -traditional -out "$d/key.pem" 2048 2>/dev/null
openssl genrsa -traditional -out "$d/portal.pem" 2048 2>/dev/null
touch "$d/index.txt"
printf '[ca]\ndefault_ca=c\n[c]\ndatabase=%s/index.txt\nnew_certs_dir=%s\nrand_serial=yes\ndefault_md=sha256\npolicy=p\n[p]\ncommonName=supplied\n' "$d" "$d" > "$d/ca.cnf"
openssl req -new -key "$d/key.pem" -subj "/CN=Stratusphere API JWT signing (install stand-in)" -out "$d/req.pem"
openssl ca -batch -config "$d/ca.cnf" -selfsign -keyfile "$d/key.pem" -in "$d/req.pem" -notext \
	-startdate 20000101000000Z -enddate 20000102000000Z -out "$d/cert.pem" 2>/dev/null
psql -X -q -v ON_ERROR_STOP=1 -v pw="$pw" -v key="$(cat "$d/key.pem")" -v cert="$(cat "$d/cert.pem")" \
	-v portal="$(cat "$d/portal.pem")" <<'SQL'
with d as (select id from tnt_config.domain where system_object and delete_time is null order by id limit 1),
u as (insert into tnt_config.policyidentity (name, domainid) select 'ssadmin', d.id from d
	where not exists (select 1 from tnt_config.policyidentity p where p.name = 'ssadmin' and p.domainid = d.id and p.delete_time is null)
	returning id),
i as (insert into tnt_config.identity (id, status, roleid) select id, 68, 600 from u returning id)
insert into tnt_config.passwords (type, associated_object_id, password) select 'USER', id, :'pw' from i;
update tnt_config.globaloptions set activationkey = :'key', activationcertificate = :'cert'
	where activationkey is null or activationcertificate is null;
insert into tnt_config.portalbase (activationkey) select :'portal' where not exists (select 1 from tnt_config.portalbase);
SQL
