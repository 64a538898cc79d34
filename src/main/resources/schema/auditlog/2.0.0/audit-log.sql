create table if not exists audit_log (
	ts timestamp(3) not null,
	session_id varchar(255),
	user_jid varchar(255),
	bare_jid varchar(255),
	domain varchar(255),
	connection_id varchar(255),
	client_ip varchar(255),
	type varchar(255),
	subtype varchar(255),
	cluster_node varchar(255)
);
