-- The Stratusphere database: schemas, extensions, tables, functions and the seed rows the program needs.
-- Applied at every start; each statement leaves an existing database as it is.

create schema if not exists tnt_config;
create schema if not exists tnt_audit;
create extension if not exists hstore;
create extension if not exists intarray;

-- data layer: the DAO tables (domains, global options, DEX, virtual management systems, hosts, datastores,
-- nodes and node groups, users, roles and user groups, passwords, preferences, sessions, log, URLs), the
-- function sys_df() and the seed rows: the manual domain, the roles and the one globaloptions row
create table if not exists tnt_config.domain (
    id serial primary key,
    name varchar(255) not null,
    creation_time timestamp not null default now(),
    update_time timestamp,
    delete_time timestamp,
    system_object boolean not null default false,
    scheduledimport integer,
    defaultemaildomain varchar(255),
    lastimporttime timestamp,
    lastimportstatus text,
    enablemachineimport boolean not null default false,
    enableuserimport boolean not null default false,
    use_for_logins boolean not null default true
);
insert into tnt_config.domain (name, system_object)
    select 'Manual', true where not exists (select 1 from tnt_config.domain where system_object);
create table if not exists tnt_config.domaincontroller (
    id serial primary key,
    domainid integer not null,
    hostname varchar(255),
    port integer,
    binddn text,
    adminpass text,
    basedn text,
    encrypted boolean not null default false,
    system_object boolean not null default false,
    isldap boolean not null default false,
    isad boolean not null default false,
    creation_time timestamp not null default now(),
    update_time timestamp,
    delete_time timestamp,
    usersearchfilter text, userattributename text, usersearchbase text,
    groupsearchfilter text, groupattributename text, groupsearchbase text,
    mailattributename text, loginattributename text, disabledattribute text, groupnameattribute text,
    uniqueosidattributename text,
    machinesearchbase text, machinesearchfilter text, machinehostnameattributename text,
    machineipaddressattributename text, machinenameattributename text, machinegroupattributename text,
    machinegroupsearchbase text, machinegroupsearchfilter text, machinegroupnameattributename text,
    machinegroupmachineattributename text
);
create table if not exists tnt_config.optimization_profiles (
    id serial primary key,
    definition json
);
create table if not exists tnt_config.dex_config (
    id serial primary key,
    window_title text,
    freq_hours smallint
);
create table if not exists tnt_config.dex_config_toast (
    id serial primary key,
    type varchar(255) not null,
    title text,
    message text
);
create table if not exists tnt_config.dex_config_button (
    id serial primary key,
    text text,
    toast_id integer
);
create table if not exists tnt_config.dex_config_to_toast (
    config_id integer not null,
    toast_id integer not null
);
create table if not exists tnt_config.dex_config_toast_to_button (
    toast_id integer not null,
    button_id integer not null
);
-- options must hold the concurrentLicense* keys; the licence columns stay empty (no licence is seeded)
create table if not exists tnt_config.globaloptions (
    id serial primary key,
    userautoregistration boolean not null default false,
    defaultstatscollectioninterval integer not null default 60,
    defaultstatsprocesscount real not null default 0,
    auditdatapurgethreshold real not null default 90,
    auditdatadaypurgethreshold integer not null default 30,
    reportpurgedaythreshold integer not null default 30,
    options hstore not null default '',
    default_driver_options hstore not null default '',
    activationkey text,
    activationcertificate text,
    license text,
    session_timeout integer not null default 30,
    inviteurl text,
    max_failed_login_count integer not null default 0,
    failed_login_wait_duration_minutes integer not null default 0,
    machine_privacy boolean not null default false,
    user_privacy boolean not null default false,
    default_user_doc_dirs text,
    default_user_doc_exts text,
    default_net_test_servers text,
    default_dex_config_id integer,
    is_vm_view_non_persist boolean not null default false
);
insert into tnt_config.globaloptions (options)
    select hstore(array['concurrentLicenseGracePercent', '10', 'concurrentLicenseViolationStage', '0',
        'concurrentLicenseValidDays', '0', 'concurrentLicenseViolationDays', '0'])
    where not exists (select 1 from tnt_config.globaloptions);
update tnt_config.globaloptions set default_driver_options = hstore('update_interval', '15') || default_driver_options
    where not exist(default_driver_options, 'update_interval');
create table if not exists tnt_config.virtualmanagementsystem (
    id serial primary key,
    name varchar(255) not null,
    type integer not null,
    iphostname varchar(255),
    port integer,
    encrypted boolean not null default false,
    adminname varchar(255),
    adminpass text,
    hoststatimportjobid integer,
    vm_stat_pattern text,
    host_stat_pattern text,
    datastore_stat_pattern text,
    stat_interval_min integer,
    vmignorepatterns text,
    creation_time timestamp not null default now(),
    update_time timestamp,
    delete_time timestamp
);
create table if not exists tnt_config.vmhost (
    id serial primary key,
    vmsid integer,
    vmid varchar(255),
    name varchar(255),
    import_time timestamp,
    hwinfo hstore,
    creation_time timestamp not null default now(),
    update_time timestamp,
    delete_time timestamp,
    version integer not null default 0
);
create table if not exists tnt_config.datastore (
    id serial primary key,
    vmsid integer,
    vmid varchar(255),
    uri text,
    name varchar(255),
    type varchar(255),
    size bigint,
    freespace bigint,
    import_time timestamp,
    system_object boolean not null default false,
    creation_time timestamp not null default now(),
    update_time timestamp,
    delete_time timestamp,
    version integer not null default 0
);
-- policy nodes: type 2 machine, 3 station, 5 node group
create table if not exists tnt_config.policynode (
    id serial primary key,
    name varchar(255),
    dn text,
    type integer not null,
    status integer not null default 0,
    vmsid integer,
    domainid integer,
    importtime timestamp,
    driver_options hstore,
    creation_time timestamp not null default now(),
    update_time timestamp,
    delete_time timestamp,
    version integer not null default 0
);
create table if not exists tnt_config.node (
    id integer primary key,
    sid integer unique,
    fqmn varchar(255),
    activationcode varchar(255),
    ihostversion varchar(255),
    vmtype integer,
    last_boot_time timestamp,
    lastcontact timestamp,
    last_report_seen_start_date timestamp,
    last_report_seen_end_date timestamp,
    vmhost_id integer,
    certificate text
);
create table if not exists tnt_config.node_vmhost (
    node_id integer not null,
    vmhost_id integer not null,
    delete_time timestamp
);
create unique index if not exists node_vmhost_current on tnt_config.node_vmhost (node_id) where delete_time is null;
create table if not exists tnt_config.nodegroup (
    id integer primary key
);
create table if not exists tnt_config.nodegroup_node (
    nodegroupid integer not null,
    nodeid integer not null,
    delete_time timestamp
);
-- policy identities: users and (type 2) user groups; perms is a permission list, e.g. lwlui.inventory.machines.r
create table if not exists tnt_config.policyidentity (
    id serial primary key,
    name varchar(255) not null,
    dn text,
    type integer not null default 1,
    domainid integer,
    perms text,
    creation_time timestamp not null default now(),
    update_time timestamp,
    delete_time timestamp
);
create table if not exists tnt_config.roles (
    id integer primary key,
    name varchar(255) not null,
    perms text
);
insert into tnt_config.roles (id, name, perms) values (600, 'Administrator', 'lwlui.*.*'), (100, 'User', null)
    on conflict do nothing;
-- status bits: see User.Status
create table if not exists tnt_config.identity (
    id integer primary key,
    status integer not null default 0,
    roleid integer not null,
    principalname varchar(255),
    last_login_node integer,
    last_login_time timestamp,
    last_seen_node integer,
    last_seen_time timestamp,
    failed_login_count integer not null default 0,
    last_failed_login_time timestamp
);
create table if not exists tnt_config.identitygroup (
    id integer primary key
);
create table if not exists tnt_config.identitygroup_identity (
    groupid integer not null,
    uid integer not null,
    delete_time timestamp
);
create table if not exists tnt_config.passwords (
    id serial primary key,
    type varchar(32) not null,
    associated_object_id integer not null,
    password text not null,
    creation_time timestamp not null default now(),
    deletion_time timestamp,
    expiration_time timestamp
);
create table if not exists tnt_config.user_preferences (
    user_id integer not null,
    key varchar(255) not null,
    value text,
    unique (user_id, key)
);
create table if not exists tnt_config.login_sessions (
    session_id varchar(64) primary key,
    login_time timestamp,
    remote_ip inet,
    user_agent text,
    user_id integer,
    api_token varchar(255),
    api_only boolean not null default false,
    api_last_access timestamp,
    api_count integer not null default 0
);
-- log: loglevel 0 FATAL, 1 WARN, 3 INFO; logmsgclass 0 SYSTEM, 1 USER, 2 POLICY, 3 LOGIN, 4 CID
create sequence if not exists tnt_config.log_id_seq;
create table if not exists tnt_config.log (
    id bigint primary key default nextval('tnt_config.log_id_seq'),
    logtime timestamp not null,
    loglevel integer,
    logmsg text,
    logmsgclass integer,
    loguser integer
);
create table if not exists tnt_audit.urls (
    id bigserial primary key,
    url text not null unique,
    creation_time timestamp not null default now(),
    last_seen timestamp,
    times_seen bigint not null default 0,
    details hstore
);
-- disk use in percent per mount point (df); the database's own file system is also reported under the
-- appliance's name for it, /var/lib/pgsql (COPY ... TO PROGRAM: needs a superuser, works in read-only transactions)
create or replace function public.sys_df() returns table (mountpoint text, percent_used integer)
    language plpgsql as $$
declare
    f text := '/tmp/sys_df_' || pg_backend_pid();
begin
    execute format('copy (select 1) to program %L', format('df -P > %s && df -P %s | tail -n 1 | sed ''s|[^ ]*$|/var/lib/pgsql|'' >> %s',
        f, current_setting('data_directory'), f));
    return query select l[6], rtrim(l[5], '%')::integer
        from (select regexp_split_to_array(line, '\s+') as l from regexp_split_to_table(pg_read_file(f), '\n') as line) as t
        where array_length(l, 1) >= 6 and l[5] like '%\%';
end $$;

-- changes to the tables the DAOs cache are announced on the channel table_change as
-- "<schema>.<table>:<INSERT|UPDATE|DELETE|TRUNCATE>"; DatabaseTableChangeNotifier posts them on the event bus
create or replace function tnt_config.notify_table_change() returns trigger language plpgsql as $$
begin
    perform pg_notify('table_change', tg_table_schema || '.' || tg_table_name || ':' || tg_op);
    return null;
end $$;
do $$
declare
    t text;
begin
    foreach t in array array['tnt_config.datastore', 'tnt_config.domain', 'tnt_config.globaloptions', 'tnt_config.identity',
            'tnt_config.identitygroup', 'tnt_config.login_sessions', 'tnt_config.node', 'tnt_config.policyidentity',
            'tnt_config.policynode', 'tnt_config.user_preferences', 'tnt_config.virtualmanagementsystem', 'tnt_config.vmhost'] loop
        execute format('create or replace trigger notify_table_change after insert or update or delete or truncate on %s for each statement execute function tnt_config.notify_table_change()', t);
    end loop;
end $$;
-- login, sessions and API certificates: the portal key pair (PKCS#1 PEM) the password utility encrypts with,
-- filled by the install step (stubs/install-setup.sh)
create table if not exists tnt_config.portalbase (
    activationkey text
);

-- licence, update, log records, statistics and user activity: active users per hour, login violations
create table if not exists tnt_audit.activeusers (
    hour timestamp primary key,
    activeusers integer not null default 0,
    activecids integer not null default 0
);
create table if not exists tnt_audit.login_violations (
    id serial primary key,
    node_id integer not null,
    user_name text not null,
    user_id integer,
    login_time timestamp not null,
    login_count integer,
    acked boolean not null default false,
    acked_at timestamp,
    acked_by integer
);

-- reporting and dashboards: dashboards, report categories, custom reports and their scheduled jobs
create table if not exists tnt_config.dashboards (
    name varchar(255) not null,
    type varchar(255) not null,
    description text,
    ownerid integer,
    groupids integer[],
    system boolean not null default false,
    unique (name, type)
);
create table if not exists tnt_config.reportcategory (
    id serial primary key,
    name varchar(255) not null,
    description text,
    creation_time timestamp not null default now(),
    update_time timestamp,
    system_object boolean not null default false
);
create table if not exists tnt_config.job (
    id serial primary key,
    starttime timestamp,
    command varchar(255),
    name varchar(255),
    schedule varchar(255),
    usescron boolean not null default false
);
create table if not exists tnt_config.jobattribute (
    jobid integer not null references tnt_config.job (id) on delete cascade,
    name varchar(255) not null,
    value text
);
create table if not exists tnt_config.customreport (
    id serial primary key,
    name varchar(255) not null unique,
    description text,
    categoryid integer references tnt_config.reportcategory (id),
    discardempty boolean not null default true,
    replytoaddress varchar(255),
    emailaddresses text,
    exportformat integer not null default 0,
    additional_filters text,
    doalert boolean not null default false,
    alert_msg text,
    apiquery text,
    supported_formats varchar(255),
    scheduleid integer references tnt_config.job (id)
);

-- virtual management systems: raw metrics of hosts, machines and datastores, one row per sample time and
-- counter instance, details = {counter name: value}; rows go into daily child tables (<table>_<zone>_<yyyymmdd>,
-- made by PartitionUtil, which copies the unique index)
create table if not exists tnt_audit.vmhost_raw_metrics (
    start_date timestamp not null,
    end_date timestamp not null,
    vmhost_id integer not null,
    instance varchar(255),
    details hstore
);
create unique index if not exists vmhost_raw_metrics_uk on tnt_audit.vmhost_raw_metrics (end_date, vmhost_id, coalesce(instance, ''));
create table if not exists tnt_audit.node_raw_metrics (
    start_date timestamp not null,
    end_date timestamp not null,
    node_id integer not null,
    instance varchar(255),
    vmhost_id integer,
    details hstore
);
create unique index if not exists node_raw_metrics_uk on tnt_audit.node_raw_metrics (end_date, node_id, coalesce(instance, ''));
create table if not exists tnt_audit.datastore_raw_metrics (
    start_date timestamp not null,
    end_date timestamp not null,
    datastore_id integer not null,
    instance varchar(255),
    details hstore
);
create unique index if not exists datastore_raw_metrics_uk on tnt_audit.datastore_raw_metrics (end_date, datastore_id, coalesce(instance, ''));

-- inspection data: summary reports (the rollup source), login statistics, login session statistics and
-- their summary, the rollup schema and roles, and the aggregates and functions the rollup SQL uses
create schema if not exists lwl_rollup;
do $$ begin
    create role impadmin;
exception when duplicate_object or unique_violation then null;
end $$;
do $$ begin
    create role reports;
exception when duplicate_object or unique_violation then null;
end $$;
create or replace function public.first_agg(anyelement, anyelement) returns anyelement
    language sql immutable strict as $$ select $1 $$;
create or replace function public.last_agg(anyelement, anyelement) returns anyelement
    language sql immutable strict as $$ select $2 $$;
create or replace aggregate public.first(anyelement) (sfunc = public.first_agg, stype = anyelement);
create or replace aggregate public.last(anyelement) (sfunc = public.last_agg, stype = anyelement);
create or replace aggregate public.intarray_accum(integer[]) (sfunc = array_cat, stype = integer[], initcond = '{}');
create or replace function public.array_distinct(anyarray) returns anyarray
    language sql immutable as $$ select array(select distinct unnest($1)) $$;
-- the rollup runs for the periods kept for some days: hourly and daily rollups unless set otherwise
update tnt_config.globaloptions set options = hstore(array['rollupHourlyRetentionPeriodDays', '7',
    'rollupDailyRetentionPeriodDays', '90']) || options where not exist(options, 'rollupHourlyRetentionPeriodDays');
create table if not exists tnt_audit.summaryreports (
    node_id integer not null,
    start_date timestamp not null,
    end_date timestamp not null,
    login_ids integer[],
    cpu_usage real,
    rolled_up boolean not null default false,
    primary key (node_id, start_date, end_date)
);
create table if not exists tnt_audit.summaryreport_login_stats (
    node_id integer not null,
    start_date timestamp not null,
    end_date timestamp not null,
    name text not null,
    user_id integer,
    login_time timestamp not null,
    logout_time timestamp,
    primary key (node_id, start_date, end_date, name, login_time)
);
create table if not exists tnt_audit.summaryreport_login_session_stats (
    node_id integer not null,
    start_date timestamp not null,
    end_date timestamp not null,
    login_time timestamp not null,
    name text not null,
    session_id integer not null,
    session_type text not null,
    session_data hstore,
    client_info hstore,
    network_info hstore,
    branch_repeater_info hstore,
    media_stream_info hstore,
    flash_info hstore,
    graphic_info hstore,
    d3d_info hstore,
    thinwire_info hstore,
    usb_info hstore,
    printer_info hstore,
    smartcard_info hstore,
    scanner_info hstore,
    cdm_info hstore,
    audioxa_info hstore,
    display_proto_start_time timestamp,
    graphic_mode text,
    event_type text not null,
    event_time timestamp not null,
    summarized boolean not null default false,
    primary key (node_id, start_date, end_date, session_id, event_type, event_time)
);
create table if not exists tnt_audit.summaryreport_login_session_summary (
    node_id integer not null,
    start_date timestamp not null,
    end_date timestamp not null,
    login_time timestamp not null,
    name text not null,
    session_id integer not null,
    session_type text not null,
    session_data hstore,
    client_info hstore,
    network_info hstore,
    branch_repeater_info hstore,
    media_stream_info hstore,
    flash_info hstore,
    graphic_info hstore,
    d3d_info hstore,
    thinwire_info hstore,
    usb_info hstore,
    printer_info hstore,
    smartcard_info hstore,
    scanner_info hstore,
    cdm_info hstore,
    audioxa_info hstore,
    display_proto_start_time timestamp,
    graphic_mode text,
    active_time bigint,
    inactive_time bigint,
    session_time bigint,
    events text[],
    event_times timestamp[],
    event_counts hstore,
    primary key (node_id, login_time, name, session_id, session_type)
);
