-- Run by SQLManager.cleanDb before onCreate creates the tables again.
-- Drops every table of initial.sql.

DROP TABLE IF EXISTS aspects;
DROP TABLE IF EXISTS places;
DROP TABLE IF EXISTS items;
DROP TABLE IF EXISTS rooms;
DROP TABLE IF EXISTS organizers;
DROP TABLE IF EXISTS events;
DROP TABLE IF EXISTS inventories;
DROP TABLE IF EXISTS patterns;
DROP TABLE IF EXISTS resolutions;
DROP TABLE IF EXISTS recipients;
DROP TABLE IF EXISTS assessments;
DROP TABLE IF EXISTS hesitations;
DROP TABLE IF EXISTS warnings;
DROP TABLE IF EXISTS positions;
DROP TABLE IF EXISTS images;
DROP TABLE IF EXISTS place_aspects;
DROP TABLE IF EXISTS item_places;
DROP TABLE IF EXISTS room_items;
DROP TABLE IF EXISTS pattern_rooms;
DROP TABLE IF EXISTS hesitation_images;
DROP TABLE IF EXISTS comments;
DROP TABLE IF EXISTS users;
DROP TABLE IF EXISTS default_libraries;
DROP TABLE IF EXISTS extra_fields;
DROP TABLE IF EXISTS custom_values;
DROP TABLE IF EXISTS type_ofs;
