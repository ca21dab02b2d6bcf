/*
 * Drives the login screen. Tapping login first runs a version check, and only its success callback
 * submits the entered ID and password through the shared LoginManager. LoginManager then answers
 * through onLoginSuccess or onLoginError. mIsLoginProcessing is set while a request is pending; it
 * blocks a second submit and the feedback button until one of those callbacks clears it. When
 * onCreate finds a stored ticket, onActivityCreated refills the saved credentials and calls
 * onLoginSuccess directly. onLoginSuccess saves the credentials, tags the crash-report and
 * analytics user, installs fresh search parameters and opens the top screen.
 */
package jp.co.calvadex.datalinepro.fragment.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.TrackEvent;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.fragment.config.FeedbackFragment;
import jp.co.calvadex.datalinepro.fragment.top.TopFragment;
import jp.co.calvadex.datalinepro.login.LoginManager;
import jp.co.calvadex.datalinepro.util.LogUtil;
import jp.co.calvadex.datalinepro.util.VersionChecker;

public class LoginFragment extends BaseFragment implements LoginManager.LoginListener,
		VersionChecker.VersionCheckerListener {

	/**
	 * Records the outcome of the last version check: true after versionCheckSuccess, false after
	 * versionCheckError.
	 */
	Boolean mCheckedVersion = false;

	/**
	 * True from the moment doLogin hands a request to LoginManager until onLoginSuccess or
	 * onLoginError runs, and reset to false each time the view is created.
	 */
	private boolean mIsLoginProcessing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getMainActivity() != null) {
			this.getMainActivity().setDrawerIndicatorEnabled(false);
		}

		String androidId = Settings.Secure.getString(
				getActivity().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		LogUtil.d("minami", "androidId=" + androidId);

		LoginManager loginManager = LoginManager.getInstance();

		// AppConfig is initialised with the activity before the ticket is read, and again in each
		// method below that reads it.
		AppConfig.getInstance().init(mActivity);

		// Auto-login is decided only by whether a ticket is stored; whether a user and password
		// are also stored is checked later, in onActivityCreated.
		if (AppConfig.getInstance().getTicket() != null) {
			loginManager.autoLogin = true;
		} else {
			loginManager.autoLogin = false;
		}

		LogUtil.d("aida", "auto login = " + loginManager.autoLogin);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login, null);

		Button btnAuth = (Button) view.findViewById(R.id.btn_login_auth);

		btnAuth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackEvent.trackEvent("LOGIN_LOGIN");
				// Login does not start here. doCheck reports back through versionCheckSuccess,
				// which calls doLogin, or through versionCheckError, which offers an update
				// instead.
				VersionChecker.doCheck(getActivity(), LoginFragment.this);
			}
		});

		Button btnFeedback = (Button) view.findViewById(R.id.btn_feedback);

		btnFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a login is pending the tap does nothing, so this fragment stays current
				// until the LoginManager callback arrives.
				if (mIsLoginProcessing == false) {
					TrackEvent.trackEvent("LOGIN_FEEDBACK");
					doTransitFragment(new FeedbackFragment());
				}
			}
		});

		// バージョン表記
		String appVer = "";
		// If the package lookup fails, appVer stays empty and the label reads just "Apps Version
		// ".
		try {
			PackageManager pm = getAppContext().getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getAppContext()
					.getPackageName(), PackageManager.GET_ACTIVITIES);
			appVer = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		TextView tvVersion = (TextView) view.findViewById(R.id.app_ver);
		tvVersion.setText("Apps Version " + appVer);

		mIsLoginProcessing = false;

		// Runs after the flag reset, so a recreated view shows the credentials last saved in
		// AppConfig.
		setUserPass(view);

		// ActionBar非表示
		getActivity().getActionBar().hide();

		return view;
	}

	private void setUserPass(View view) {
		AppConfig.getInstance().init(mActivity);

		String loginName = AppConfig.getInstance().getUser();

		// The password is restored only when a user ID is stored; a missing or empty ID leaves
		// both fields as inflated.
		if (loginName != null && loginName.length() > 0) {
			EditText editName = (EditText) view.findViewById(R.id.et_input_user);

			if (editName != null) {
				editName.setText(loginName);
			}

			// パスワードセット

			String loginPass = AppConfig.getInstance().getPassword();

			if (loginPass != null && loginPass.length() > 0) {
				EditText editPass = (EditText) view.findViewById(R.id.et_input_pass);
				if (editPass != null) {
					editPass.setText(loginPass);
				}
			}

		} else {
			LogUtil.d("aida", "setUserPass user = null");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LoginManager loginManager = LoginManager.getInstance();
		loginManager.init(mActivity);

		// 自動ログイン
		if (loginManager.autoLogin) {

			AppConfig.getInstance().init(mActivity);

			// ユーザID
			String user = AppConfig.getInstance().getUser();

			// Auto-login needs both a stored user and a stored password; if either is null,
			// nothing happens and the user must tap login.
			if (user != null) {

				((EditText) getView().findViewById(R.id.et_input_user))
						.setText(user);

				// パス
				String pass = AppConfig.getInstance().getPassword();

				if (pass != null) {

					((EditText) getView().findViewById(R.id.et_input_pass))
							.setText(pass);

					// No LoginManager.login request is made on this path, so the stored
					// credentials are passed to onLoginSuccess as they are.
					onLoginSuccess();
				}
			}
		}
	}

	/**
	 * Runs when this fragment becomes current again: it repeats the drawer and action bar setup
	 * done in onCreate and onCreateView, then refreshes the fields from AppConfig.
	 */
	@Override
	public void onCurrentFragment() {
		getMainActivity().setDrawerIndicatorEnabled(false);
		
		this.getActivity().getActionBar().hide();
		
		setUserPass(this.getView());
	}

	private void doLogin() {
		if (mIsLoginProcessing == false) {

			closeKeyboard();

			String user = ((EditText) getView().findViewById(R.id.et_input_user))
					.getText().toString();
			String pass = ((EditText) getView().findViewById(R.id.et_input_pass))
					.getText().toString();

			LoginManager loginManager = LoginManager.getInstance();
			loginManager.setLoginListener(this);

			// With autoLogin set, the empty-field prompts are skipped, but the length checks below
			// still keep an empty ID or password from being sent, with no message shown.
			if (loginManager.autoLogin == false) {

				if (user.equals("")) {

					showMessage("ユーザーIDを入力して下さい。", "確認");

					return;
				} else if (pass.equals("")) {

					showMessage("パスワードを入力してください。", "確認");

					return;
				}
				
			}

			if (user != null && user.length() > 0) {
				if (pass != null && pass.length() > 0) {

					LogUtil.d("aida", String.format("doLogin %s", user));

					// Results arrive through the listener registered above. The progress dialog
					// and flag set next stay in place until onLoginSuccess or onLoginError hides
					// and clears them.
					loginManager.login(user, pass);

					showProgress("通信中", "ログイン処理中...");
					mIsLoginProcessing = true;
				}
			}
		}
	}

	@Override
	public void onLoginSuccess() {

		hideProgress();
		mIsLoginProcessing = false;

		AppConfig.getInstance().init(mActivity);

		String userId = ((EditText) getView().findViewById(R.id.et_input_user))
				.getText().toString();

		// The values saved are whatever the fields hold now; on auto-login these are the stored
		// values refilled in onActivityCreated.
		AppConfig.getInstance().setUser(userId);
		AppConfig.getInstance().setPassword(
				((EditText) getView().findViewById(R.id.et_input_pass)).getText()
						.toString());

		String userName = userId;
		// The crash-report user name keeps only the first 32 characters: a 40-character ID keeps
		// characters 0 to 31. The analytics user ID gets the full string.
		if (userName.length() > 32) {
			userName = userName.substring(0, 32);
		}

		Crittercism.setUsername(userName);
		FlurryAgent.setUserId(userId);

		// A fresh SearchParam replaces the shared current parameters, and its mLoginSuccessFirst
		// field is set to 1 by reflection. If that field is missing or cannot be set, the stack
		// trace is printed and the move to the top screen still happens.
		SearchParam sp = new SearchParam();
		SearchParamManager.sharedManager().nowParam = sp;
		try {
			Class<?> cls = sp.getClass();
			Field field = cls.getDeclaredField("mLoginSuccessFirst");
			field.setAccessible(true);
			field.set(sp, 1);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		doTransitFragment(new TopFragment());
	}

	@Override
	public void onLoginError(int errorCode) {
		hideProgress();
		mIsLoginProcessing = false;

		// Code 1 means the ID or password was rejected; every other code is reported as a
		// connection problem.
		if (errorCode == 1) {
			showMessage("ユーザーIDまたはパスワードが違います", "確認");

		} else {
			showMessage("通信環境をご確認ください\t", "確認");
		}
	}

	@Override
	public void versionCheckSuccess() {
		LogUtil.d("minami", "versionCheckSuccess");
		mCheckedVersion = true;
		doLogin();
	}

	@Override
	public void versionCheckError() {
		LogUtil.d("minami", "versionCheckError");
		mCheckedVersion = false;
		// A failed check stops the login. "はい" opens the store page, while "いいえ" only closes the
		// dialog and doLogin is never called.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("バージョン確認")
				.setMessage("最新のアプリがあります。\n更新してもよろしいですか？")
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						transitGooglePlayApp();
					}
				}).setNegativeButton("いいえ", null).show();
	}

	private void transitGooglePlayApp() {
		Uri uri = Uri.parse("market://details?id=jp.co.calvadex.GooUCSearch");

		// ACTION_VIEW on a market: URI is handed to whichever installed app handles that scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void closeKeyboard() {
		// Hides the keyboard once for each field's window token. HIDE_NOT_ALWAYS leaves it open if
		// the user explicitly forced it open.
		InputMethodManager immUser = (InputMethodManager) getMainActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		immUser.hideSoftInputFromWindow(
				((EditText) getView().findViewById(R.id.et_input_user))
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		InputMethodManager immPass = (InputMethodManager) getMainActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		immPass.hideSoftInputFromWindow(
				((EditText) getView().findViewById(R.id.et_input_pass))
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

	}

	// -------------------------------------------------------------
	// AlertDialog
	// -------------------------------------------------------------

	private void showMessage(String message, String title) {

		// The arguments are message first and title second; the dialog has only a close button
		// with no callback.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title).setMessage(message)
				.setNegativeButton("閉じる", null).show();
	}

}
