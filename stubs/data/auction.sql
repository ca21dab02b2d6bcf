-- Auction.dldb schema. Rows come from auction.txt. Numeric affinity where the app compares with numbers.
CREATE TABLE auction (auc_id TEXT, place_cd TEXT, open_date INTEGER, car_cd TEXT, door_nm TEXT, type_nm TEXT,
 exhaust_nm NUMERIC, grade_cd TEXT, option_s TEXT, comnt2_nm TEXT, color_nm TEXT, k_color_cd TEXT, inspect_nm TEXT,
 distance_num NUMERIC, syear_num NUMERIC, tyear_num NUMERIC, dealer_cd TEXT, a_value_nm NUMERIC, price_num NUMERIC,
 start_price_num NUMERIC, left_hand INTEGER, yonku INTEGER, roof INTEGER, kawa INTEGER, navi INTEGER, alumi_num INTEGER,
 full_aero INTEGER, diesel INTEGER, a_ryusatsu_flg INTEGER, i_value TEXT, tokki TEXT);
CREATE INDEX auction_auc_id ON auction (auc_id);
CREATE INDEX auction_car ON auction (car_cd, grade_cd);
CREATE INDEX auction_open_date ON auction (open_date);
