/*
 * Serializable holder for one search: code and name pairs, range strings, integer flags, paging
 * and order state, and the con*Text labels shown to the user. The constructor applies defaults
 * through init. clear sets every String and Integer field to null by reflection and then runs init
 * again, so both paths end in the same default state. FavoriteCondManager copies most of these
 * fields into a saved row.
 */
package jp.co.calvadex.datalinepro.favoritecond;

import java.io.Serializable;
import java.lang.reflect.Field;

public class SearchParam implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Saved in the title column, and compared against other conditions by checkCondDuplicate.
	 */
	public String title;
	
	public String makerCd;//メーカー
	public String makerNm;
	public String carCd;//車種
	public String carNm;
	public String gradeCd;//グレード
	public String gradeNm;
	public String makerModelCd;//型式
	public String typeCd;
	public String categoryCd;
	public String formCarCd;
	public String formGradeCd;
	public String modelCd;
	public Integer getYear;
	/**
	 * 0 makes registCurrentParam require maker and car fields, and any other value makes it
	 * require type and category codes. init sets it to 0.
	 */
	public Integer selectSeg;
	public String minYear;//年式（指定）
	public String maxYear;//年式（指定）
	public String minDistance;//走行距離（指定）
	public String maxDistance;//走行距離（指定）
	public String inspectYM;
	public String selectShift;
	public String minExhaust;//排気量（指定）
	public String maxExhaust;//排気量（指定）
	public String selectColorCd;
	public String selectColorName;
	public Integer selectSr;
	public Integer selectLeather;
	public Integer selectNavi;
	public String minValue;//車両本体価格（指定）
	public String maxValue;//車両本体価格（指定）
	public String innerValue;
	public Integer selectImport;
	public Integer selectSteer;
	public Integer selectBid;
	public String minPeriod;//掲載期間（指定）
	public String maxPeriod;//掲載期間（指定）
	public String placeCodes;
	public String placeNames;
	public Integer mOffsetNum ;//表示開始位置
	public String mOrderString ;
	public Integer mLoginSuccessFirst;
	public boolean isFirst;
	public boolean isSearch;
	
	public String conMakerText;
	public String conGradeText;
	public String conMakerModelCdText;
	public String conCategoryText;
	public String conTypeText;
	public String conModelCdText;
	public String conSYearText;
	public String conEYearText;
	public String conSDistanceText;
	public String conEDistanceText;
	public String conInspectText;
	public String conShiftText;
	public String conSExhaustText;
	public String conEExhaustText;
	public String conColorText;
	public Integer conSelectSr;
	public Integer conSelectLeather;
	public Integer conSelectNavi;
	public String conSValueText;
	public String conEValueText;
	public String conInValueText;
	public Integer conSelectImport;
	public Integer conSelectSteer;
	public Integer conSelectBid;
	public String conSPeriodText;
	public String conEPeriodText;
	public String conPlaceCheck;
	public String conPlaceText;
	
	public String conMaxDate;
	public String conMinDate;
	public String conGradeCheck;
	public Integer checkFlg;
	
	public SearchParam() {
		init();
	}
	
	private void init(){
		if (this != null) {
			this.selectSeg = 0;
			// The default place code "-1" is set together with its display name, so the two
			// placeName fields stay in step.
			this.placeCodes = "-1";
			this.placeNames = "全会場";
			
			this.conSExhaustText  = "指定無し";
			this.conEExhaustText  = "指定無し";
			this.conSValueText    = "指定無し";
			this.conEValueText    = "指定無し";
			this.conSYearText     = "指定無し";
			this.conEYearText     = "指定無し";
			
			this.isSearch = false;
			// carCd is null both in a fresh object and after clear has nulled it, so isFirst ends
			// up true on both paths.
			if (this.carCd == null) {
				this.isFirst = true;
			}
		}
	}

	/**
	 * Only fields whose type is String or Integer are nulled. The boolean fields keep their values
	 * unless init resets them, and the static long serialVersionUID is skipped. Reflection errors
	 * are printed, and finally still runs init, so defaults are restored even if the loop stops
	 * partway.
	 */
	public void clear(){
		try {
			// すべてのString/Integerフィールドをnullに戻してから初期値を再設定する
			Field[] fields = this.getClass().getDeclaredFields();
			for (Field field:fields) {
				field.setAccessible(true);
				if (field.getType().getSimpleName().equals("String") || field.getType().getSimpleName().equals("Integer")) {
					field.set(this, null);
				}
			}
		}catch(java.lang.IllegalAccessException e){
			e.printStackTrace();
		}catch(java.lang.IllegalArgumentException e){
			e.printStackTrace();
		}finally{
			this.init();
		}
		
	}
}
