create table tags (
	id varchar(36) not null primary key,
	domain varchar(1023) not null,
	scope varchar(16) not null,
	owner varchar(2047) not null,
	name varchar(1023) not null,
	description varchar(4000),
	color varchar(64),
	icon varchar(255)
);

create table tag_entities (
	tag_id varchar(36) not null references tags (id) on delete cascade,
	entity_type varchar(16) not null,
	entity varchar(2047) not null,
	primary key (tag_id, entity)
);
