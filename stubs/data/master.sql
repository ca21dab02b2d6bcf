-- Master.dldb: built by the stub server (sqlite-jdbc) from this file, one statement per ';' line end.
CREATE TABLE brandmaster (brand_cd TEXT PRIMARY KEY, brand_name TEXT, country_cd TEXT);
CREATE TABLE carmaster (car_cd TEXT PRIMARY KEY, brand_cd TEXT, car_name TEXT);
CREATE TABLE grademaster (car_cd TEXT, grade_cd TEXT, grade_nm TEXT, PRIMARY KEY (car_cd, grade_cd));
CREATE TABLE placemaster (area_cd TEXT, place_cd TEXT PRIMARY KEY, place_nm TEXT, latitude TEXT, longitude TEXT);
CREATE TABLE kcolormaster (auc_k_color_id TEXT PRIMARY KEY, auc_k_color_nm TEXT);
CREATE TABLE catalogmaster (shitei_no TEXT, car_cd TEXT, grade_cd TEXT, katashiki TEXT);
CREATE INDEX catalogmaster_shitei ON catalogmaster (shitei_no);
CREATE TABLE manage (patch_no INTEGER);

-- country_cd: 1 日本, 2 ドイツ, 3 アメリカ. Grouped by brand_cd order.
INSERT INTO brandmaster VALUES
 ('101','トヨタ','1'), ('102','ニッサン','1'), ('103','ホンダ','1'),
 ('201','フォルクスワーゲン','2'), ('202','ポルシェ','2'),
 ('301','ジープ','3');

INSERT INTO carmaster VALUES
 ('1001','101','プリウス'), ('1002','101','アクア'), ('1003','101','アルファード'),
 ('2001','102','ノート'), ('2002','102','セレナ'),
 ('3001','103','フィット'), ('3002','103','フリード'),
 ('4001','201','ゴルフ'),
 ('5001','202','カイエン'),
 ('6001','301','ラングラー');

INSERT INTO grademaster VALUES
 ('1001','1','S'), ('1001','2','Sツーリングセレクション'), ('1001','3','A'),
 ('1002','1','G'), ('1002','2','S'),
 ('1003','1','2.5S'), ('1003','2','2.5S Cパッケージ'), ('1003','3','エグゼクティブラウンジ'),
 ('2001','1','X'), ('2001','2','e-POWER X'), ('2001','3','e-POWER メダリスト'),
 ('2002','1','ハイウェイスター'), ('2002','2','X'),
 ('3001','1','13G'), ('3001','2','ハイブリッド'),
 ('3002','1','G'), ('3002','2','ハイブリッドG'),
 ('4001','1','TSIトレンドライン'), ('4001','2','TSIハイライン'), ('4001','3','GTI'),
 ('5001','1','カイエン'), ('5001','2','カイエンS'),
 ('6001','1','サハラ'), ('6001','2','ルビコン');

-- shitei_no = "type-category"; katashiki = "<prefix>-<type_nm>", type_nm as in auction.type_nm.
INSERT INTO catalogmaster VALUES
 ('15530-0001','1001','1','DAA-ZVW30'), ('15530-0002','1001','2','DAA-ZVW30'), ('18270-0001','1001','3','DAA-ZVW50'),
 ('16970-0001','1002','1','DAA-NHP10'), ('16970-0002','1002','2','DAA-NHP10'),
 ('17810-0001','1003','1','DBA-AGH30'), ('17810-0002','1003','2','DBA-AGH30'), ('17810-0003','1003','3','DBA-AGH30'),
 ('16240-0001','2001','1','DBA-E12'), ('18610-0001','2001','2','DAA-HE12'), ('18610-0002','2001','3','DAA-HE12'),
 ('16780-0001','2002','1','DAA-HFC26'), ('16780-0002','2002','2','DAA-HFC26'),
 ('17040-0001','3001','1','DBA-GK3'), ('17050-0001','3001','2','DAA-GP5'),
 ('18450-0001','3002','1','DBA-GB5'), ('18460-0001','3002','2','DAA-GB7'),
 ('17330-0001','4001','1','DBA-AUCPT'), ('17330-0002','4001','2','DBA-AUCPT'), ('17340-0001','4001','3','ABA-AUCHH'),
 ('19010-0001','5001','1','ABA-9YACA'), ('19020-0001','5001','2','ABA-9YAD1'),
 ('16600-0001','6001','1','ABA-JK36L'), ('16600-0002','6001','2','ABA-JK36L');

-- area_cd: 1 北海道, 2 東北, 3 関東, 4 中部, 5 近畿, 6 中国, 7 四国, 8 九州. Decimal degrees as text, '' = unknown.
-- 732 has no coordinates of its own: the app copies 731's into it after each master replacement.
INSERT INTO placemaster VALUES
 ('1','101','札幌','43.0621','141.3544'),
 ('2','201','仙台','38.2682','140.8694'),
 ('3','301','東京','35.6197','139.7780'), ('3','302','千葉','35.6074','140.1065'),
 ('3','731','横浜','35.4437','139.6380'), ('3','732','横浜第二','',''),
 ('4','401','名古屋','35.1815','136.9066'), ('4','402','静岡','34.9756','138.3828'),
 ('5','501','大阪','34.6937','135.5023'), ('5','502','神戸','34.6901','135.1956'),
 ('6','601','広島','34.3853','132.4553'),
 ('7','701','高松','34.3428','134.0466'),
 ('8','801','福岡','33.5902','130.4017');

INSERT INTO kcolormaster VALUES
 ('1','ホワイト'), ('2','パール'), ('3','シルバー'), ('4','ブラック'),
 ('5','レッド'), ('6','ブルー'), ('7','グレー'), ('8','その他');

INSERT INTO manage VALUES (1);
