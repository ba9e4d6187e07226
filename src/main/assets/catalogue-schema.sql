CREATE TABLE entities(id TEXT PRIMARY KEY, kind TEXT NOT NULL, title TEXT NOT NULL, subtitle TEXT, description TEXT, image TEXT, year INTEGER, genre TEXT, url TEXT, aliases TEXT, associations TEXT, normalized_title TEXT NOT NULL);
CREATE TABLE texts(id TEXT PRIMARY KEY, work_id TEXT NOT NULL, kind TEXT NOT NULL, label TEXT NOT NULL, sequence TEXT NOT NULL, title TEXT NOT NULL, extant INTEGER NOT NULL, date TEXT NOT NULL, words TEXT NOT NULL, note TEXT NOT NULL);
CREATE TABLE appearances(publication_id TEXT NOT NULL, work_id TEXT NOT NULL, text_id TEXT, page TEXT);
CREATE TABLE text_characters(text_id TEXT NOT NULL, character_id TEXT NOT NULL, display_name TEXT, presence TEXT);
CREATE TABLE contents(publication_id TEXT NOT NULL, position INTEGER NOT NULL, title TEXT NOT NULL, page TEXT, kind TEXT, work_id TEXT, text_id TEXT);
CREATE TABLE letter_publications(letter_id TEXT NOT NULL, publication_id TEXT NOT NULL, page TEXT);
CREATE TABLE facets(entity_id TEXT NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL, number REAL);
CREATE TABLE letter_characters(letter_id TEXT NOT NULL, character_id TEXT NOT NULL);
CREATE TABLE details(owner_id TEXT NOT NULL, text_id TEXT, position INTEGER NOT NULL, section_key TEXT NOT NULL, heading TEXT NOT NULL, kind TEXT NOT NULL, content TEXT NOT NULL, plain TEXT NOT NULL);
CREATE TABLE directories(id TEXT PRIMARY KEY, kind TEXT NOT NULL, title TEXT NOT NULL, description TEXT, url TEXT);
CREATE TABLE directory_members(directory_id TEXT NOT NULL, publication_id TEXT NOT NULL, position INTEGER NOT NULL, role TEXT);
CREATE TABLE metadata(key TEXT UNIQUE, value TEXT);
CREATE VIRTUAL TABLE search USING fts4(entity_id, body)
