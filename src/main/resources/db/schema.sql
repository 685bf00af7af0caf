-- The Stratusphere database: schemas, extensions, tables, functions and the seed rows the program needs.
-- Applied at every start; each statement leaves an existing database as it is.

create schema if not exists tnt_config;
create schema if not exists tnt_audit;
create extension if not exists hstore;
create extension if not exists intarray;
