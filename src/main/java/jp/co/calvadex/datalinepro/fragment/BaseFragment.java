/*
 * Base for the app's screens. It keeps the attached activity, reaches MainActivity by casting the
 * current activity, and owns at most one progress dialog at a time. Subclasses are told when they
 * become the shown screen, may consume the back key, and push further screens through
 * MainActivity.
 */
package jp.co.calvadex.datalinepro.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;

import jp.co.calvadex.datalinepro.MainActivity;

/**
 * 画面 (Fragment) の基底クラス
 */
public abstract class BaseFragment extends Fragment {

    protected Activity mActivity;

    private ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public MainActivity getMainActivity() {
        // Throws ClassCastException if the fragment sits in any other activity, and returns null
        // before attach.
        return (MainActivity) getActivity();
    }

    protected Context getAppContext() {
        Activity activity = getActivity();
        // Null while detached, so callers must check before use.
        return activity == null ? null : activity.getApplicationContext();
    }

    /** この画面が表示中の画面になった (遷移後、戻った後) */
    public abstract void onCurrentFragment();

    /** 戻るキー。処理した場合は true */
    public boolean dispatchBackKeyEvent() {
        return false;
    }

    /** 画面を重ねて遷移する (MainActivity.transitFragment) */
    protected void doTransitFragment(BaseFragment fragment) {
        getMainActivity().transitFragment(fragment);
    }

    protected void showProgress(String title, String message) {
        // Any earlier dialog is dismissed first, so only one is ever referenced.
        hideProgress();
        // Indeterminate and not cancelable, so it stays until hideProgress runs.
        mProgressDialog = ProgressDialog.show(getActivity(), title, message, true, false);
    }

    protected void hideProgress() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Cleared even when already dismissed, so a second call does nothing.
            mProgressDialog = null;
        }
    }
}
