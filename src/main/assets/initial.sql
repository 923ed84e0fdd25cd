-- Schema of the local database, run by SQLManager.onCreate before v1_to_v2.sql,
-- v2_to_v3.sql and v3_to_v4.sql. It creates every table in its final form.
-- A statement ends only at a line whose last character is a semicolon,
-- so no other line may end with one.
-- No UNIQUE and no FOREIGN KEY: imports insert duplicate uids and link pairs
-- and store 0 for unknown references.

CREATE TABLE aspects (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    name TEXT
);

CREATE TABLE places (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    name TEXT
);

CREATE TABLE items (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    type TEXT
);

CREATE TABLE rooms (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    name TEXT,
    status TEXT,
    map TEXT,
    height REAL,
    width REAL,
    rank INTEGER,
    floor INTEGER,
    type_of INTEGER DEFAULT 0
);

CREATE TABLE organizers (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    name TEXT
);

CREATE TABLE events (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    title TEXT,
    description TEXT,
    guests INTEGER,
    start_date INTEGER,
    end_date INTEGER,
    start_time INTEGER,
    end_time INTEGER,
    organizer_id INTEGER
);

CREATE TABLE inventories (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    type TEXT,
    is_finished INTEGER,
    event_id INTEGER,
    path TEXT,
    device_id INTEGER DEFAULT 0
);

CREATE TABLE patterns (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    name TEXT
);

CREATE TABLE resolutions (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    value_of INTEGER
);

CREATE TABLE recipients (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    name TEXT
);

CREATE TABLE assessments (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    inventory_id INTEGER,
    room_id INTEGER,
    added_on INTEGER
);

CREATE TABLE hesitations (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    room_id INTEGER,
    item_id INTEGER,
    furniture_id INTEGER,
    resolution_id INTEGER,
    recipient_id INTEGER,
    aspect_id INTEGER,
    is_single INTEGER,
    created_on INTEGER,
    reference TEXT
);

CREATE TABLE warnings (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    hesitation_id INTEGER,
    assessment_id INTEGER,
    aspect_id INTEGER,
    price REAL,
    coverage INTEGER,
    comment TEXT,
    resolution_id INTEGER,
    recurring INTEGER
);

CREATE TABLE positions (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    x REAL,
    y REAL,
    hesitation_id INTEGER
);

CREATE TABLE images (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    path TEXT,
    type INTEGER
);

CREATE TABLE place_aspects (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    place_id INTEGER,
    aspect_id INTEGER
);

CREATE TABLE item_places (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    item_id INTEGER,
    place_id INTEGER
);

CREATE TABLE room_items (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    room_id INTEGER,
    item_id INTEGER
);

CREATE TABLE pattern_rooms (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    pattern_id INTEGER,
    room_id INTEGER
);

CREATE TABLE hesitation_images (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    hesitation_id INTEGER,
    image_id INTEGER
);

CREATE TABLE comments (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    text TEXT,
    nb_usage INTEGER DEFAULT 0
);

CREATE TABLE users (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    login TEXT,
    fname TEXT,
    lname TEXT,
    mail TEXT,
    is_show_price INTEGER DEFAULT 1,
    type_of INTEGER,
    is_saved INTEGER DEFAULT 0
);

CREATE TABLE default_libraries (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    price REAL,
    recipient_id INTEGER,
    furniture_id INTEGER,
    item_id INTEGER,
    aspect_id INTEGER
);

CREATE TABLE extra_fields (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    is_primary INTEGER,
    name TEXT
);

CREATE TABLE custom_values (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    extra_field_id INTEGER,
    hesitation_id INTEGER,
    warning_id INTEGER,
    type TEXT
);

CREATE TABLE type_ofs (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uid INTEGER,
    created_at INTEGER,
    updated_at INTEGER,
    deleted_at INTEGER DEFAULT 0,
    name TEXT
);
