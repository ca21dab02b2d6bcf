/*
 * Turns a Calendar into an era-prefixed year by formatting it as yyyyMMdd and finding the table
 * row whose start/end range holds it. It also parses a four-digit year string into a Calendar.
 * getInstance returns a single shared instance, and all lookup state is static.
 */
package jp.co.calvadex.datalinepro.common;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class JapaneseDateFormat{

	//元号開始終了年月日データ(start,end,元号記号)
	private static final String[][]GENGO_TABLE=
		{{"18680908","19120729","M"},//明治
		 {"19120730","19261224","T"},//大正
		 {"19261225","19890107","S"},//昭和
		 {"19890108","99991231","H"}//平成　ダミーで99991231まで入れておく
		};

	/**
	 * The comparisons in getGENGOYear rely on fixed-width 8-digit strings, where string order
	 * equals date order.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd");

	private static JapaneseDateFormat mInstance = new JapaneseDateFormat();

	private JapaneseDateFormat() {

	}

	/**
	 * 和暦自動判定フォーマッター
	 * @return
	 */
	public static JapaneseDateFormat getInstance() {
		return mInstance;
	}

	/**
	 * 和暦年度取得
	 * @param d
	 * @return
	 */
	public String getGENGOYear(Calendar d){
		String year = null;

		String ymd = yyyyMMdd.format(d.getTime());

		int i=0;
		// If no row matches, for example a date before the first row's start, the loop ends with i
		// equal to the table length.
		for ( i=0 ; i<GENGO_TABLE.length ; i++ ) {
			if( ymd.compareTo(GENGO_TABLE[i][0]) >= 0
					&& ymd.compareTo(GENGO_TABLE[i][1]) <= 0 ){
				break;
			}
		}
		if( i < GENGO_TABLE.length ){
			//元号が見つかった場合、以下の式で計算
			//jpyear =	{今のyear}		-{元号のyear}		+1
			int jpyear=(d.get(Calendar.YEAR)	-Integer.parseInt(GENGO_TABLE[i][0].substring(0,4))	+1);
			year = GENGO_TABLE[i][2] + jpyear;
		}else{
			// Dates outside every row fall back to the plain Gregorian year.
			year = ""+d.get(Calendar.YEAR)+"";
		}
		return year;
	}

	/*
	 * 文字列を西暦年(1970～2012等)のカレンダー型に変換する。
	 * 引数はString型
	 */
	public Calendar convStringToCalendar(String year){


		Locale locale = new Locale("ja","JP" ,"JP");
		Calendar calendar = Calendar.getInstance(locale);
		// Only a length-4 string is parsed; any other length returns null, and null input throws.
		// On a ParseException the stack trace is printed and the calendar keeps the current time.
		if(year.length()==4){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy", locale);
			try {
				calendar.setTime(sdf.parse(year));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else{
			calendar=null;
		}
		return calendar;
	}
}
