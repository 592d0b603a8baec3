-- Schema of the ASE stand-in (AseStubServer): the tables and procedures of ASE that the collectors
-- read, on H2. Schema DBO is master.dbo, schema SYBSECURITY is the sybsecurity database.
set non_keywords value;
create schema DBO;
create schema SYBSECURITY;

create sequence DBO.spid_seq start with 10;
create sequence DBO.kpid_seq start with 1000001;

create table DBO.sysservers   (srvid int primary key, srvname varchar(255), srvnetname varchar(255));
create table DBO.sysdatabases (dbid int primary key, name varchar(30));
create table DBO.sysobjects   (id int primary key, name varchar(255), type char(2));
create table SYBSECURITY.sysobjects (id int primary key, name varchar(255), type char(2));
create table DBO.syslogins    (suid int primary key, name varchar(30) unique);
create table DBO.syssrvroles  (srid int primary key, name varchar(30));
create table DBO.sysloginroles(suid int, srid int);

create table DBO.sysprocesses (
	spid int, kpid int, suid int, dbid int, uid int default 1, gid int default 0, fid int default 0, origsuid int,
	hostname varchar(30), program_name varchar(30), hostprocess varchar(30),
	clientname varchar(30), clienthostname varchar(30), clientapplname varchar(30),
	loggedindatetime timestamp, ipaddr varchar(64));

create table DBO.sysconfigures (config int primary key, name varchar(255));
create table DBO.syscurconfigs (config int primary key, value int);

create table DBO.monSysSQLText (
	SPID int, InstanceID int default 0, KPID int, ServerUserID int, BatchID int, SequenceInBatch int, SQLText varchar(255));

create table DBO.monSysStatement (
	SPID int, InstanceID int default 0, KPID int, ServerUserID int, DBID int, DBName varchar(30), ProcedureID int default 0,
	PlanID int default 0, BatchID int, ContextID int default 0, LineNumber int default 1, StatementNumber int default 0,
	SsqlId int default 0, ProcNestLevel int default 0, StartTime timestamp, EndTime timestamp,
	CpuTime int default 0, WaitTime int default 0, MemUsageKB int default 0, PhysicalReads int default 0,
	LogicalReads int default 0, PagesModified int default 0, PacketsSent int default 0, PacketsReceived int default 0,
	RowsAffected int default 0, ErrorStatus int default 0);

create table SYBSECURITY.sysaudits_01 (
	event smallint, eventmod smallint, spid smallint, eventtime timestamp, sequence smallint, suid int,
	dbid smallint, objid int, xactid binary(6), loginname varchar(30), dbname varchar(30), objname varchar(255),
	objowner varchar(30), extrainfo varchar(255), nodeid tinyint,
	row_in_trail bigint invisible generated always as identity);
create table SYBSECURITY.audit_event_names (event smallint primary key, name varchar(30));

insert into DBO.sysdatabases values (1, 'master'), (2, 'sybsecurity');
insert into DBO.syssrvroles values (0, 'sa_role'), (1, 'sso_role'), (2, 'oper_role');
-- AseStubServer adds its login as suid 1
insert into DBO.sysloginroles values (1, 0), (1, 1), (1, 2);
insert into DBO.sysconfigures values
	(356, 'enable monitoring'), (398, 'sql text pipe active'), (399, 'sql text pipe max messages'),
	(400, 'statement pipe active'), (401, 'statement pipe max messages'),
	(402, 'statement statistics active'), (403, 'per object statistics active');
insert into DBO.syscurconfigs values (356, 1), (398, 1), (399, 1000), (400, 1), (401, 10000), (402, 1), (403, 1);
insert into SYBSECURITY.audit_event_names values (45, 'Login'), (46, 'Logout'), (92, 'Command Text');

create alias DBO.servername    for 'sek.ase.stub.AseStubServer.servername';
create alias DBO.asehostname   for 'sek.ase.stub.AseStubServer.asehostname';
create alias DBO.suser_name    for 'sek.ase.stub.AseStubServer.suserName';
create alias DBO.db_name       for 'sek.ase.stub.AseStubServer.dbName';
create alias DBO.role_name     for 'sek.ase.stub.AseStubServer.roleName';
create alias DBO.object_name   for 'sek.ase.stub.AseStubServer.objectName';
create alias SYBSECURITY.audit_collector for 'sek.ase.stub.AseStubServer.auditCollector';
