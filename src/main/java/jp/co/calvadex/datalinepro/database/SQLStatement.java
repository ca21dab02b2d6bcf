/*
 * SQL text and constants for the database layer: statements on the auction table, lookups in
 * master tables, and queries that join auction rows to tables in a database attached under the
 * alias Master. Strings are filled in three ways: ? placeholders take bound arguments, %s slots
 * are filled by String.format, and GRADES ends inside an open quote so the caller appends the
 * value. The TAG_ integers are sixteen distinct ids from 0 to 15 naming query kinds.
 */
package jp.co.calvadex.datalinepro.database;

public class SQLStatement
{
	/**
	 * Lists 31 columns and 31 placeholders, bound in the listed column order.
	 */
	public static final String INSERT_DAILY_STATEMENT = "INSERT INTO auction "
			+ "(auc_id,place_cd,open_date,car_cd,door_nm,type_nm,exhaust_nm,grade_cd,option_s,comnt2_nm,"
			+ "color_nm,k_color_cd,inspect_nm,distance_num,syear_num,tyear_num,dealer_cd,a_value_nm,"
			+ "price_num,start_price_num,left_hand,yonku,roof,kawa,navi,alumi_num,full_aero,diesel,"
			+ "a_ryusatsu_flg,i_value,tokki) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
			+ ",?,?,?,?,?);";
	public static final String URGENT_SELECT_STATEMENT = "SELECT * FROM auction WHERE auc_id = ?;";
	/**
	 * The id goes through %s inside quotes rather than binding, so it is formatted into the SQL
	 * text.
	 */
	public static final String URGENT_DELETE_STATEMENT = "DELETE FROM auction WHERE auc_id = '%s';";
	/**
	 * Takes 32 arguments: the 31 values in INSERT column order, then the existing auc_id to match.
	 */
	public static final String URGENT_UPDATE_STATEMENT = "UPDATE auction SET auc_id = ?,"
			+ "place_cd = ?, open_date = ?, car_cd = ?, door_nm = ?, type_nm = ?, exhaust_nm = ?, "
			+ "grade_cd = ?, option_s = ?, comnt2_nm = ?, color_nm = ?, k_color_cd = ?, inspect_nm = ?, "
			+ "distance_num = ?, syear_num = ?, tyear_num = ?, dealer_cd = ?, a_value_nm = ?, price_num = ?, "
			+ "start_price_num = ?, left_hand = ?, yonku = ?, roof = ?, kawa = ?, navi = ?, alumi_num = ?,"
			+ " full_aero = ?, diesel = ?, a_ryusatsu_flg = ?, i_value = ?, tokki = ? WHERE auc_id = ?;";
	/**
	 * Removes rows whose open_date is at or before the bound cut-off.
	 */
	public static final String DELETE_STATEMENT = "DELETE FROM auction WHERE open_date <= ?;";

	public static final String AA_DATA_DB_NAME = "Auction.dldb";
	public static final String MASTER_DATA_DB_NAME = "Master.dldb";
	/**
	 * Inside quotes the ? is a literal to SQLite, not a parameter; DbOpenHelper.attachDatabase
	 * swaps it for the path by text replacement. The alias matches every "Master." prefix below.
	 */
	public static final String ATTACH = "ATTACH DATABASE '?' AS Master;";
	/**
	 * Copies the coordinates of place 731 onto place 732, reading the same table through aliases
	 * p1 and p2.
	 */
	public static final String UPDATE_PLACE_MASTER = "UPDATE placemaster "
			+ "SET longitude=(SELECT p1.longitude FROM placemaster p1 WHERE p1.place_cd='731'), "
			+ "latitude=(SELECT p2.latitude FROM placemaster p2 WHERE p2.place_cd='731') "
			+ "WHERE place_cd='732';";

	public static final String BRANDS = "SELECT * FROM brandmaster ORDER BY brand_cd ASC;";
	/**
	 * LOWER plus COLLATE NOCASE orders car names ignoring case.
	 */
	public static final String CARS = "SELECT * FROM carmaster " +
			"WHERE brand_cd = ? "+"ORDER BY LOWER(car_name) COLLATE NOCASE ASC;";
	/**
	 * Ends just after an opening quote, so the caller appends the code and closing quote: GRADES +
	 * "123'" gives WHERE a.car_cd = '123'. The LEFT JOIN keeps grades with no master entry, with
	 * grade_nm null.
	 */
	public static final String GRADES = "SELECT DISTINCT a.car_cd AS car_cd,"
			+ " a.grade_cd AS grade_cd, g.grade_nm AS grade_nm"
			+ " FROM auction a LEFT JOIN "+ "Master"	+".grademaster g "
			+ "ON a.car_cd = g.car_cd AND a.grade_cd = g.grade_cd"
			+ " WHERE a.car_cd = '";

	/**
	 * The %s takes a whole clause after the table alias; with nothing inserted every auction row
	 * is counted.
	 */
	public static final String COUNT_AA_DATA = "SELECT COUNT(a.car_cd) AS dtcount " +
			"FROM auction a %s;";

	/**
	 * Two %s slots after the joins are filled in order, so clauses there apply to the joined rows.
	 * Result columns comnt2_nm and place_nm come back as option_text and place_name, unlike in
	 * SEARCH_FROM_MAKE; readers by column name must use these aliases.
	 */
	public static final String SEARCH_AA_DATA = "SELECT a.auc_id AS auc_id, "
			+ "a.door_nm AS door_nm, a.comnt2_nm AS option_text, "
			+ "a.color_nm AS color_nm, a.inspect_nm AS inspect_nm, "
			+ "a.distance_num as distance_num, a.price_num AS price_num, "
			+ "a.a_ryusatsu_flg AS a_ryusatsu_flg, a.syear_num AS syear_num, "
			+ "a.open_date AS open_date, a.a_value_nm AS a_value_nm, "
			+ "a.option_s AS option_s, a.exhaust_nm AS exhaust_nm, "
			+ "a.i_value AS i_value, g.grade_nm AS grade_nm, "
			+ "p.place_nm AS place_name, a.type_nm AS type_nm "
			+ "FROM ((auction a LEFT JOIN "	+ "Master"+".placemaster p "
			+ "ON a.place_cd = p.place_cd) LEFT JOIN "
			+ "Master"+".grademaster g ON a.car_cd = g.car_cd AND a.grade_cd = g.grade_cd) "
			+ "%s %s;";

	public static final String CAR_GRADE = "SELECT car_cd, grade_cd FROM catalogmaster "
			+ "WHERE shitei_no = ? ORDER BY grade_cd;";

	public static final String TYPE_SELECT = "SELECT DISTINCT katashiki "
			+ "FROM catalogmaster WHERE car_cd = ? ORDER BY katashiki;";

	/**
	 * Newest model year first; %s takes the filtering clause.
	 */
	public static final String NARROW_MODEL_YEAR = "SELECT DISTINCT syear_num FROM auction %s ORDER BY syear_num DESC;";
	public static final String NARROW_PLACE = "SELECT * FROM placemaster ORDER BY area_cd, place_cd ASC;";
	public static final String NARROW_COLORS = "SELECT * FROM kcolormaster ORDER BY auc_k_color_id ASC;";
	/**
	 * NARROW_EXHAUST and MODEL_YEAR have no ORDER BY, so rows come in whatever order SQLite
	 * yields.
	 */
	public static final String NARROW_EXHAUST = "SELECT DISTINCT exhaust_nm FROM auction WHERE car_cd = ?";
	public static final String MODEL_YEAR = "SELECT DISTINCT syear_num FROM auction WHERE car_cd = ?";

	/**
	 * Omits auc_id and keeps comnt2_nm and place_nm unrenamed; with no semicolon after the car_cd
	 * filter, AND conditions can be appended.
	 */
	public static final String SEARCH_FROM_MAKE = "SELECT a.door_nm AS door_nm, a.comnt2_nm AS comnt2_nm, "
			+"a.color_nm AS color_nm, a.type_nm AS type_nm,"
			+"a.inspect_nm AS inspect_nm,"
			+" a.distance_num as distance_num, a.price_num AS price_num, a.a_ryusatsu_flg AS a_ryusatsu_flg, "
			+"a.exhaust_nm AS exhaust_nm,a.a_value_nm AS a_value_nm, a.i_value AS i_value, "
			+"a.syear_num AS syear_num, a.open_date AS open_date, g.grade_nm AS grade_nm , "
			+"p.place_nm AS place_nm, a.option_s AS option_s "
			+"FROM (auction a LEFT JOIN "+"Master" +".grademaster g ON a.car_cd = g.car_cd AND a.grade_cd = g.grade_cd) "
			+"LEFT JOIN "+"Master"+".placemaster p ON a.place_cd = p.place_cd "
			+"WHERE a.car_cd = ?";

	/**
	 * Produces the same columns, joins and filter as SEARCH_FROM_MAKE; only whitespace differs.
	 */
	public static final String SEARCH_FROM_CAR_GRADE = "SELECT a.door_nm AS door_nm, a.comnt2_nm AS comnt2_nm, "
			+ "a.color_nm AS color_nm, a.type_nm AS type_nm,a.inspect_nm AS inspect_nm,"
			+ " a.distance_num as distance_num, a.price_num AS price_num, a.a_ryusatsu_flg AS a_ryusatsu_flg, "
			+ "a.exhaust_nm AS exhaust_nm,a.a_value_nm AS a_value_nm, a.i_value AS i_value, a.syear_num AS syear_num, "
			+ "a.open_date AS open_date, g.grade_nm AS grade_nm , p.place_nm AS place_nm, a.option_s AS option_s "
			+"FROM (auction a LEFT JOIN "+"Master"
			+".grademaster g ON a.car_cd = g.car_cd AND a.grade_cd = g.grade_cd) LEFT JOIN "+"Master"+".placemaster p "
			+"ON a.place_cd = p.place_cd WHERE a.car_cd = ?";

	/**
	 * Sits apart from the other tags; together with TAG_CAR_CD, TAG_TYPE_SELECT and TAG_MAKER_NAME
	 * it fills 12 to 15 with no repeats.
	 */
	public static final int TAG_MAKERMODEL = 12;

	public static final int TAG_AUCTION = 0;
	public static final int TAG_BRANDS = 1;
	public static final int TAG_CARS = 2;
	public static final int TAG_GRADES = 3;
	public static final int TAG_CAR_GRADE = 4;
	public static final int TAG_MODEL_YEAR = 5;
	public static final int TAG_SEARCH_FROM_CAR_GRADE = 6;
	public static final int TAG_SEARCH_FROM_MAKE = 7;
	public static final int TAG_NARROW_COLORS = 8;
	public static final int TAG_NARROW_MODEL_YEAR = 9;
	public static final int TAG_NARROW_EXHAUST = 10;
	public static final int TAG_NARROW_PLACE = 11;
	public static final int TAG_TYPE_SELECT = 14;
	public static final int TAG_CAR_CD = 13;
	public static final int TAG_MAKER_NAME = 15;

	public static final int DATA_LIMIT = 500;


}
