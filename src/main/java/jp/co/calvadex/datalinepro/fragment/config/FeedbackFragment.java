/*
 * Shows a feedback screen and, on send, opens a mail app with a prefilled subject and body. When
 * the view is created, setEnvInfo displays the device model, Android release, app label and
 * version, and stores them in fields. createMailBody reads those fields later, so the view must be
 * created before anything is sent. Sending builds the subject from the app name and the selected
 * spinner topic. The body is the typed detail text followed by the stored environment values and
 * the logged-in user. onCurrentFragment sets up the action bar for this screen.
 */
package jp.co.calvadex.datalinepro.fragment.config;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.TrackEvent;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.util.LogUtil;

/**
 * ご意見要望フラグメント.<br>
 * @access public
 */
public class FeedbackFragment extends BaseFragment {

    // 端末名
    private String mDeviceName;
    // Android バージョン
    private String mAndroidVer;
    // アプリ名
    private String mAppName;
    // アプリバージョン
    private String mAppVer;
    // アプリビルド番号
    private String mAppBuildNo;

    /**
     * @see FeedbackFragment#onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With a null root, the layout's own root layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_feedback, null);

        // 端末、アプリ情報表示
        setEnvInfo(view);
        
        // The keyboard is hidden when the detail field loses focus, so it does not stay open over
        // the send button or spinner.
        EditText et = (EditText) view.findViewById(R.id.edit_detail);
        
        // 詳細欄フォーカス
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// フォーカスが外れたとき
				if(!hasFocus) {
					// HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
					InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
        
        // 送信ボタン
        Button btnSendFeedBack = (Button)view.findViewById(R.id.feedback_button_bottom);
        btnSendFeedBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event is tracked before the mail is built, so it is recorded even when no
                // mail app can be started.
                TrackEvent.trackEvent("FEEDBACK_BOTTOM_SEND");
                
                sendFeedback();
            }
        });
        
        // spinner のセットアップ
        setSpinner(view);
        
        return view;
    }

    /**
     * {@inheritDoc}.<br>
     */
	@Override
    public void onCurrentFragment() {
		
		// ActionBarのタイトルを表示.
        ActionBar actionBar = getMainActivity().getActionBar();
        // Shows the feedback title with no subtitle, and an up arrow in place of the drawer
        // indicator.
        actionBar.show();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.feedback);
        actionBar.setSubtitle(null);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getMainActivity().setDrawerIndicatorEnabled(false);
    }
	
	/**
     * {@inheritDoc}.<br>
     */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	
	/**
	 * Fills the spinner from the feedback_topics array. createMailSubject rereads the same array,
	 * so a selected position maps back to the same topic text.
	 */
	private void setSpinner(View view) {
		// spinnerを取得
		Spinner spinner = (Spinner)view.findViewById(R.id.topics_spinner);
		// リソースからトピック項目を取得し、リストにする
		String topics[] = this.getResources().getStringArray(R.array.feedback_topics);
		List<String> list = Arrays.asList(topics);
		
		// リストを表示するアダプタを生成
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.row_feedback_spinner_item, list);
		// ドロップダウン表示のレイアウトを設定
		adapter.setDropDownViewResource(R.layout.row_feedback_spinner_item);
		// アダプタをspinnerに設定
		spinner.setAdapter(adapter);
	}

    /**
     * 端末、アプリ情報の表示.<br>
     *
     * @param parent 親となるビュー
     */
    private void setEnvInfo(View parent) {
        // 端末名
        mDeviceName = Build.MODEL;
        ((TextView)parent.findViewById(R.id.device_name)).setText(mDeviceName);

        // Android バージョン
        mAndroidVer = Build.VERSION.RELEASE;
        ((TextView)parent.findViewById(R.id.os_ver)).setText(mAndroidVer);

        // The app name is the application label resolved through the PackageManager.
        Context context = getAppContext();
        ApplicationInfo ai = context.getApplicationInfo();
        PackageManager pm = context.getPackageManager();
        // アプリ名
        mAppName = pm.getApplicationLabel(ai).toString();
        ((TextView)parent.findViewById(R.id.app_name)).setText(mAppName);

        // アプリバージョン、ビルド番号
        PackageInfo packageInfo = null;
        // If the package lookup throws, mAppVer and mAppBuildNo stay null, and %s later prints
        // them as "null" in the mail body.
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(),
                                            PackageManager.GET_ACTIVITIES);
            // Only versionName and versionCode are read from the PackageInfo; versionCode is
            // turned into a string for the body.
            mAppVer = packageInfo.versionName;
            ((TextView)parent.findViewById(R.id.app_ver)).setText(mAppVer);

            // アプリビルド番号
            mAppBuildNo = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    /**
     * フィードバック送信処理.<br>
     * 端末にインストールされたメーラーを起動する
     */
    private void sendFeedback() {
        // Any exception while building the mail or starting the activity, such as no app handling
        // mailto, ends in the toast below.
        try {
            // メール タイトル作成
            String mailSubject = createMailSubject();
            // メール 本文作成
            String mailBody = createMailBody();


            String mailTo = "mailto:feedback@support.example";

            Uri mailToUrl = Uri.parse(mailTo);
            // ACTION_SENDTO with a mailto URI limits the handlers to apps that send email to that
            // address.
            Intent it = new Intent(Intent.ACTION_SENDTO, mailToUrl);
            it.putExtra(Intent.EXTRA_SUBJECT, mailSubject); // タイトル追加
            it.putExtra(Intent.EXTRA_TEXT, mailBody); // 本文追加
            // NEW_TASK starts the mail app in its own task.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        }
        // メーラー起動できなかった場合、エラー
        catch (Exception e) {
            Toast.makeText(mActivity.getApplicationContext(), "メーラーを起動できません。", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * メール タイトル作成.<br>
     *
     * @return タイトル文字列
     */
    private String createMailSubject() {
    	
    	// spinnerをFragmentから取得
        Spinner spinner = (Spinner)getView().findViewById(R.id.topics_spinner);
        // 現在選択しているitemのpositionを取得
        int spinnerPos = spinner.getSelectedItemPosition();
        
        // リソースに定義したトピック項目を取得
        String topics[] = getAppContext().getResources().getStringArray(R.array.feedback_topics);
        
		// Produces "appName:topic"; for example, app name "Foo" with "Bug" selected gives
		// "Foo:Bug".
		return String.format("%s:%s", mAppName, topics[spinnerPos]);
	}

	/**
     * メール 本文作成.<br>
     *
     * @return 本文文字列
     */
    private String createMailBody()
    {
        EditText et = (EditText) getView().findViewById(R.id.edit_detail);
        String detailText = et.getText().toString();

		// The config is initialised with the activity before the user is read.
		AppConfig apc = AppConfig.getInstance();
		apc.init(getActivity());
		
		String loginName = apc.getUser();
		
        String content = "";
        try {
			// If loginName is null, toString throws here and the catch builds the body without the
			// UserID line.
			LogUtil.d("devlog", "user " + loginName.toString());
	        // The body is the detail text, then two blank lines, then one "Label:value" line per
	        // field; App joins the name and version with a space.
	        content = String.format("%s\n\n\nDevice:%s\nAndroid:%s\nApp:%s %s\nBuild:%s\nUserID:%s",
							        detailText,
							        this.mDeviceName,
							        this.mAndroidVer,
							        this.mAppName,
							        this.mAppVer,
							        this.mAppBuildNo,
							        loginName.toString());
			
		} catch (Exception e) {
			content = String.format("%s\n\n\nDevice:%s\nAndroid:%s\nApp:%s %s\nBuild:%s",
					        detailText,
					        this.mDeviceName,
					        this.mAndroidVer,
					        this.mAppName,
					        this.mAppVer,
					        this.mAppBuildNo);
		}

        return content;
    }
}
