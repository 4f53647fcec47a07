-- The server's tables that the send job (trSendDB) fills: track points and GPS/route events.
create table kvttrac (
    kodobj int not null,
    ntrc int not null,
    dttm datetime not null,
    coord_x float,
    coord_y float,
    speed float,
    sat int
);

create table kvtTracStatus (
    kodobj int not null,
    ntrc int not null,
    dttm datetime not null,
    oper int not null,
    stat int
);
