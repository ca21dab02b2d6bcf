/*
 * Lets the user pick one or more grades from a list loaded from the master database, and writes
 * the choice into a SearchParam received in the "sp" argument. onCreateView starts a loader whose
 * query takes the car code and maker-model code read from that SearchParam, and opens an action
 * mode whose close button is relabelled. finishLoaded later attaches the adapter built in
 * onLoadFinished and pre-checks rows from the stored gradeCd. Each row click flips the rows'
 * "checked" map entries and rebuilds the comma-joined grade_id and grade_name. Ending the action
 * mode hands the SearchParam to SearchFragment and pops the back stack; the grade values are
 * written into it only after a set action.
 */
package jp.co.calvadex.datalinepro.fragment.search;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.database.AsyncLoader;
import jp.co.calvadex.datalinepro.database.SQLStatement;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;

public class GradeNameFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, GradeNameAdapter.GradeNameAdapterListener {
	
	private ListView mListView;
	private Button mButtonSet;
	/**
	 * True only after a set action; the close callback uses it to decide whether to write the
	 * grade values and how far to pop the back stack.
	 */
	private boolean mIsSet;
	private ActionMode.Callback mMultipleChoiceActionCallback;
	private ActionMode mCurrentActionMode;
	/**
	 * Tells the close callback that the fragment is already leaving, so it skips its own single
	 * pop.
	 */
	private boolean mIsViewDestroyed;
	
	private GradeNameAdapter mAdapter;
	
	/**
	 * grade_id and grade_name hold matching comma-joined lists rebuilt by appendGradeItem; car_id
	 * and type_nm are the loader's query arguments.
	 */
	private String car_id = "";
	private String grade_id = "";
	private String grade_name = "";
	private String type_nm = "";
	
    /**
     * Working copy of the search conditions; every field read and write goes through reflection by
     * field name.
     */
    private SearchParam mTmpSp;
	
	/**
	 * Parallel lists of the distinct checked codes and names, index i of one matching index i of
	 * the other.
	 */
	private ArrayList<String> codeList;
	private ArrayList<String> nameList;
	/**
	 * Chooses which SearchParam field receives the chosen codes: 0 gives gradeCd, any other value
	 * formGradeCd.
	 */
	private Integer mSelectSeg = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		getMainActivity().setDrawerIndicatorEnabled(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Without an "sp" argument mTmpSp stays null, and every later reflection call (the first
		// is the selectSeg read below) dereferences it.
		if(this.getArguments() != null && this.getArguments().containsKey("sp")){
	        mTmpSp = (SearchParam)this.getArguments().getSerializable("sp");
		}
		
		// Reset on each view creation so a set from an earlier view does not carry over.
		mIsSet = false;

		View vw = inflater.inflate(R.layout.grade_fragment, null);
		
		mListView = (ListView)vw.findViewById(R.id.list_view);
		
		mButtonSet = (Button)vw.findViewById(R.id.btn_grade_setting);
		
		setActionBar();
		// setEvent opens the action mode, so it is on screen before the grades finish loading.
		setEvent();
		
	    mSelectSeg = (Integer)getValueFromSearchParam("selectSeg");
		codeList = new ArrayList<String>();
		nameList = new ArrayList<String>();
		
		// The progress dialog stays up until finishLoaded hides it.
		showProgress("検索中", "しばらくお待ちください...");
		
		// restartLoader, not initLoader, so each view creation reruns the query with the current
		// SearchParam values.
		getLoaderManager().restartLoader(SQLStatement.TAG_GRADES, null, this);
		
		return vw;
	}
	
	private void setActionBar() {
	}
	
	@Override
	public void onCurrentFragment() {
	}

	@Override
    public void onDestroyView() {
		// Detaching the listener stops the adapter calling back into a fragment whose views are
		// gone.
		if (mAdapter != null) {
			mAdapter.setListener(null);
		}

		// The flag is set before finish() because finishing runs the close callback, which must
		// already see it.
		if(mCurrentActionMode != null) {
			mIsViewDestroyed = true;
			mCurrentActionMode.finish();
			mCurrentActionMode = null;
		}
		
		super.onDestroyView();
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items added by the activity or other fragments, leaving no options menu on this
		// screen.
		menu.clear();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
        mSelectSeg = (Integer) getValueFromSearchParam("selectSeg");
        
		 // car_id keeps its previous value (initially empty) when carCd is null, while a null
		 // makerModelCd becomes "-1".
		 Object objectCarCd = getValueFromSearchParam("carCd");
		if(objectCarCd != null){
			car_id = objectCarCd.toString();
		}
		
		Object objectModelCd = getValueFromSearchParam("makerModelCd");
		if(objectModelCd != null){
			type_nm = objectModelCd.toString();
		}else{
			type_nm = "-1";
		}
		
		// Query arguments go in the order car code, maker-model code.
		return new AsyncLoader(getAppContext(), id, "Master.dldb", new String[] {car_id, type_nm});
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The adapter is only built here; finishLoaded attaches it to the list on the UI thread.
		mAdapter = new GradeNameAdapter(getActivity(), cursor);
		mAdapter.setListener(this);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Restyles the action mode close button: hides its icon and shows a white back label. The
	 * framework id is tried first, then an id in the app package; if neither view is found nothing
	 * changes. With fewer than two children a new TextView is appended for the label. The view
	 * only exists while the action mode is shown, so this runs right after startActionMode.
	 */
	private void changeActionModeDoneButton() {
		int buttonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View v = getActivity().findViewById(buttonId);
		if (v == null) {
			buttonId = getResources().getIdentifier("abs__action_mode_close_button", "id", getActivity().getPackageName());
			v = getActivity().findViewById(buttonId);
		}
		if (v != null) {
			LinearLayout l = (LinearLayout) v;
			if (l.getChildAt(0) != null) {
				((ImageView) l.getChildAt(0)).setVisibility(View.GONE);
			}

			if (l.getChildCount() > 1 && l.getChildAt(1) != null) {
				TextView textView = (TextView) l.getChildAt(1);
				textView.setText("＜ 戻る");
				textView.setTextColor(getResources().getColor(R.color.white));
			} else {
				TextView textView = new TextView(getMainActivity());
				textView.setText("＜ 戻る");
				textView.setTextColor(getResources().getColor(R.color.white));
				l.addView(textView);
			}
		}
	}
	
	private void setEvent(){
		// The set button and action item 0 run the same steps: mark the set, rebuild the strings,
		// record the check states, then end the action mode, whose close callback does the rest.
		mButtonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mIsSet = true;
            	
            	appendGradeItem();
            	gradeCheckStates();
            	mCurrentActionMode.finish();
            }
        });
		
		mMultipleChoiceActionCallback = new ActionMode.Callback() {
            
    		@Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    			// Clearing the menu leaves the action mode with only its title and close button.
    			menu.clear();

    			mode.setTitle(R.string.select_grade);
                
                return true;
            }
    		
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false: the menu is never changed after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                // 設定ボタン
                case 0:
                	mIsSet = true;
                	
                	appendGradeItem();
                	gradeCheckStates();
                    mCurrentActionMode.finish();
                    break;
                }
                return false;
            }

            // Runs however the action mode ends: a set action, the close button, or onDestroyView.
            // The selection is normalised and the checks reset before the SearchParam is updated
            // and handed over, and the pop comes last.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
            	
            	mCurrentActionMode.getMenu().clear();
            	
            	// An empty selection is stored as code "-1" with an empty name; e.g. a set with
            	// nothing checked writes gradeCd "-1" and gradeNm "".
            	if(grade_id.equals("") && grade_name.equals("")){
            		grade_id = "-1";
            		grade_name = "";
            	}
            	
            	mCurrentActionMode = null;
            	
            	// The adapter is still null when the screen goes before the grades have loaded.
            	if (mAdapter != null) {
            		// Clearing checks only resets the displayed rows; grade_id and grade_name keep
            		// the built result.
            		allChecked(false);
	        	
            		mAdapter.notifyDataSetChanged();
            	}
            	
            	if (mIsSet) {
            	// mSelectSeg 0 writes gradeCd, any other value writes formGradeCd, here and again
            	// below. gradeNm is written in both cases.
            	if( mSelectSeg==0){
            		setValueToSearchParam("gradeCd", grade_id);
            	}else{
            		setValueToSearchParam("formGradeCd", grade_id);
            	}
        		setValueToSearchParam("gradeNm", grade_name);
        		
        					try {
        						Field field = mTmpSp.getClass().getDeclaredField(mSelectSeg==0 ? "gradeCd" : "formGradeCd");
        						field.setAccessible(true);
        				        field.set(mTmpSp, grade_id);

        						field = mTmpSp.getClass().getDeclaredField("gradeNm");
        						field.setAccessible(true);
        						field.set(mTmpSp, grade_name);
        					} catch (NoSuchFieldException e) {
        						e.printStackTrace();
        					} catch (IllegalAccessException e) {
        						e.printStackTrace();
        					} catch (IllegalArgumentException e) {
        						e.printStackTrace();
        					}
            	}
        	    FragmentManager fm = getFragmentManager();
        	    String fragmentName = "";
        		
        	    // Searches the back stack from the bottom for an entry named SearchFragment; when
        	    // none matches, fragmentName ends as the top entry's name and the instanceof check
        	    // below filters it out. With an empty back stack it stays empty and nothing is
        	    // handed over.
        	    int count = fm.getBackStackEntryCount();
        	    for ( int i = 0; i < count; ++i) {
        	    	fragmentName = fm.getBackStackEntryAt(i).getName();
        	    	if(fragmentName.equals("SearchFragment")){
        	    		break;
        	    	}
        	    }
        	    
        	    if(!fragmentName.equals("")){
        	    	Fragment objFragment = getFragmentManager().findFragmentByTag(fragmentName);
        	    	if( objFragment instanceof SearchFragment){
        	    			((SearchFragment)objFragment).setTmpSearchParam(mTmpSp);
        	    	}
        	    }
            	
            	if (mIsSet) {
            		// Flag 0 pops every entry above SearchFragment and keeps SearchFragment
            		// itself; without a set only the top entry is popped, and not at all when the
            		// view is already being destroyed.
            		fm.popBackStackImmediate("SearchFragment", 0);
            	} else if (!mIsViewDestroyed) {
            		fm.popBackStackImmediate();
            	}
            }
        };
        
        // Started once per view; the set paths and onDestroyView need this handle to finish it.
        if(mCurrentActionMode == null){
			mCurrentActionMode = getMainActivity().startActionMode(mMultipleChoiceActionCallback);
			changeActionModeDoneButton();
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Row 0 is handled apart from the grade rows: its own click only ever sets it,
				// never clears it, and checking it needs every grade row cleared first.
				if (position == 0) {
					
					boolean checkFlg = false;
					
					// Scans from row 1; the first checked grade row opens a confirm dialog and
					// stops the scan, so one click shows at most one dialog.
					int gradeAdapterCnt = mAdapter.getCount();
					for(int i=1; i<gradeAdapterCnt; i++){
						Object gradeAdapterObj = mAdapter.getItem(i);
						if(gradeAdapterObj instanceof Map){
							Map<String, Object> gradeAdapterMap = (Map<String, Object>)gradeAdapterObj;
							if(gradeAdapterMap.containsKey("checked") && (Boolean)gradeAdapterMap.get("checked")){
								checkFlg = true;
								
								AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
						    	// OK clears every row, then checks row 0 and rebuilds the
						    	// selection from row 0 alone.
						    	alert.setTitle(getResources().getString(R.string.confirm)).setMessage("既に選択されたグレードがありますが解除しますか？").setPositiveButton(R.string.ok,	new DialogInterface.OnClickListener() {
						    		@Override
						    		public void onClick(DialogInterface dialog, int which) {
						    	    	// すべての項目のチェックを解除
						    	    	allChecked(false);
						    	    	
						    	    	Object listViewObj = mListView.getItemAtPosition(0);
						    	    	if(listViewObj instanceof HashMap){
						    	    		Map<String, Object> listViewMap = (Map<String, Object>)listViewObj;
						    				
						    	    		if (listViewMap.containsKey("checked")) {
						    	    			listViewMap.put("checked", true);
						    	    		}
						    				
						    				mAdapter.notifyDataSetChanged();
						    				
						    				appendGradeItem();
						    	    	}
						    		}
						    	}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									
										@Override
										public void onClick(DialogInterface dialog,	int which) {
						    	    	// Cancel leaves the grade rows as they were and keeps row
						    	    	// 0 unchecked.
						    	    	Object listViewObj = mListView.getItemAtPosition(0);
						    	    	if(listViewObj instanceof HashMap){
						    	    		Map<String, Object> listViewMap0 = (Map<String, Object>)listViewObj;
						    				
						    	    		if (listViewMap0.containsKey("checked")) {
						    	    			listViewMap0.put("checked", false);
						    	    		}
						    				
						    				mAdapter.notifyDataSetChanged();
						    	    	}
										
									}
								}).show();
						    	break;
							}
							
							
						}
					}
					
					// No grade row checked: row 0 is checked directly without asking.
					if(checkFlg==false){
						Object listViewObj = mListView.getItemAtPosition(0);
						if(listViewObj instanceof HashMap){
							Map<String, Object> listViewMap0 = (Map<String, Object>)listViewObj;
							
							if (listViewMap0.containsKey("checked")) {
								listViewMap0.put("checked", true);
							}
							
							mAdapter.notifyDataSetChanged();
							
							appendGradeItem();
						}
					}
				}
				
				// Picking a grade row first unchecks row 0, then toggles the clicked row, so row 0
				// does not stay checked next to a grade.
				if (position > 0) {
					Object listViewObj0 = mListView.getItemAtPosition(0);
					if(listViewObj0 instanceof HashMap){
						Map<String, Object> listViewMap0 = (Map<String, Object>)listViewObj0;
						if (listViewMap0.containsKey("checked") && (Boolean)listViewMap0.get("checked")) {
							listViewMap0.put("checked", false);
						}
					}
					
					Object listViewObj = mListView.getItemAtPosition(position);
					if(listViewObj instanceof HashMap){
						Map<String, Object> listViewMap = (Map<String, Object>)listViewObj;
						
						if (listViewMap.containsKey("checked")) {
							listViewMap.put("checked", !(Boolean)listViewMap.get("checked"));
						}

						mAdapter.notifyDataSetChanged();
						
						appendGradeItem();
					}
				}
			}
		});
	}
	
    /**
     * Records every row's state as "1" or "0", each followed by a comma, into conGradeCheck; e.g.
     * four rows with rows 1 and 3 checked give "0,1,0,1,".
     */
    private void gradeCheckStates(){
    	
    	int gradeChkCnt = mAdapter.getCount();
    	
    	StringBuilder sbCheckGrade = new StringBuilder();
    	String isCheckText = "";
    	
    	for(int i=0; i<gradeChkCnt; i++) {
    		
			Map<String, Object> map = (Map<String, Object>)mListView.getItemAtPosition(i);
    		
    		if (map.containsKey("checked") && (Boolean)map.get("checked")){
    			isCheckText = "1";
			}else{
				isCheckText = "0";
			}
    		sbCheckGrade.append(isCheckText);
			sbCheckGrade.append(",");
			isCheckText = "";
    	}
    	setValueToSearchParam("conGradeCheck", sbCheckGrade.toString());
    }
	
	/**
	 * Restores checks from the stored gradeCd, whatever mSelectSeg is. The comma list is split and
	 * each row whose grade_cd equals one part is checked, e.g. "10,30" checks the rows with codes
	 * 10 and 30. Unlisted rows keep their state, and a null gradeCd changes nothing.
	 */
	private void initChecked() {
		int size = mAdapter.getCount();
		
	    Object objectgradeCd = getValueFromSearchParam("gradeCd");
	    if(objectgradeCd != null){
			for (int j = 0; j < size; j++) {
				Object object = mAdapter.getItem(j);
				String[] ischeckGradeArray = objectgradeCd.toString().split(",");
				if (object instanceof Map) {
					Map<String, Object> map = (Map<String, Object>)object;
					if (map.containsKey("grade_cd")) {
							for(int i=0; i<ischeckGradeArray.length; i++){
								if(ischeckGradeArray[i].equals(map.get("grade_cd").toString())){
									map.put("checked", true);
								}
							}
					}
				}
			}
	    }
	}
	
	/**
	 * Sets every row that has a "checked" entry to the given value; callers must call
	 * notifyDataSetChanged to redraw.
	 */
	private void allChecked(boolean isChecked) {
		int size = mAdapter.getCount();
		
		for (int j = 0; j < size; j++) {
			Object object = mAdapter.getItem(j);
			if (object instanceof Map) {
				Map<String, Object> map = (Map<String, Object>)object;
				if (map.containsKey("checked")) {
					map.put("checked", isChecked);
				}
			}
		}
	}
	
	/**
	 * Rebuilds grade_id and grade_name from the checked rows in list order, skipping a row whose
	 * code or name was already taken, so both lists keep the same length. E.g. checked rows
	 * (10,X), (20,Y), (30,X) give grade_id "10,20" and grade_name "X,Y"; no checked rows give two
	 * empty strings.
	 */
	private void appendGradeItem() {
		
		StringBuilder sb = new StringBuilder();
		StringBuilder sb1 = new StringBuilder();
		
		grade_id = "";
		grade_name = "";
		codeList.clear();
		nameList.clear();
		
		int num = 0;
		int listSize = 0;
		
		int size = mAdapter.getCount();
		
		for (int j = 0; j < size; j++) {
			Map<String, Object> map = (Map<String, Object>)mListView.getItemAtPosition(j);
			if(map.containsKey("checked") && (Boolean) map.get("checked")){
				String code = map.get("grade_cd").toString();
				String name = map.get("grade_nm").toString();
				if(codeList != null && codeList.size() == 0){
					codeList.add(code);
					nameList.add(name);
				}else{
					if (codeList.contains(code)) {
						//nop
					}else if(nameList.contains(name)) {
						//nop
					}else {
						codeList.add(code);
						nameList.add(name);
					}
				}
			}
		}
		   
		if(codeList != null){
			listSize = codeList.size();
		}
		
		for(String code : codeList){
			sb.append(code);
			// No comma after the last item.
			if(num == (listSize-1)){
				
			}else{
				sb.append(",");
			}
			num++;
		}
		
		grade_id = sb.toString();
		
		num = 0;
		listSize = 0;
		if(nameList != null){
			listSize = nameList.size();
		}
		
		for(String name : nameList){
			sb1.append(name);
			if(num == (listSize-1)){
				
			}else{
				sb1.append(",");
			}
			num++;
		}
		
		grade_name = sb1.toString();
	}
	
	public SearchParam getTmpSearchParam(){
		return mTmpSp;
	}
	
	/**
	 * Writes a SearchParam field by name; a missing field or a value of the wrong type is only
	 * printed and leaves the field unchanged.
	 */
	public void setValueToSearchParam(String fieldName, Object value){
		Field field;
		try {
			field = mTmpSp.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
	        field.set(mTmpSp, value);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null both for a null field and for any reflection failure.
	 */
	public Object getValueFromSearchParam(String fieldName){
		Field field;
		try {
			field = mTmpSp.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(mTmpSp);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * バックボタン押下時処理
	 */
	@Override
	public boolean dispatchBackKeyEvent() {
		
	    FragmentManager fm;
	    
	    // The pop removes this view, so onDestroyView ends the action mode with mIsViewDestroyed
	    // set; the close callback then hands over the SearchParam without writing grade fields and
	    // does no further pop.
	    fm = getFragmentManager();
		fm.popBackStack();
		
		return true;
	}

	@Override
	public void finishLoaded() {
		// Posted to the UI thread because the list view may only be touched there; the adapter is
		// attached only here, then checks are restored and the progress hidden.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mAdapter != null){
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}
				
				initChecked();
				
				hideProgress();
			}
		});
	}

}
