-- User database dravirex_user.sqlite (shipped in assets/dravirex_db/dravirex_user.zip, unpacked
-- once and never replaced). Items are held by their id as text; STATUS is 1 = in the backpack,
-- 0 = removal not yet synced; LAST_DOWNLOAD is yyyyMMddHHmmss or ''.
CREATE TABLE DRAVIREX_BACKPACK (TOUR_ID TEXT, ITEM_TYPE TEXT, MODIFIED_AT TEXT, STATUS INTEGER);
CREATE TABLE DRAVIREX_DOWNLOAD (ITEM_ID TEXT, ITEM_TYPE TEXT, LAST_DOWNLOAD TEXT);
