/*
 * About screen fragment that inflates its layout, shows the app name with its version, applies the
 * activity's regular font to the labels and sends taps on four rows to store rating, a share
 * chooser, a developer listing or an email. initViews must run before onClick, because onClick
 * reads the activity field it sets.
 */
package music.free.utubemp3music.player.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import music.free.utubemp3music.player.MainActivity;
import music.free.utubemp3music.player.R;
import music.free.utubemp3music.player.abtractclass.fragment.DBFragment;

import unnamed.AppConstants;
import unnamed.AppInfo;
import unnamed.IntentHelper;

public class FragmentAboutUs extends DBFragment implements View.OnClickListener, AppConstants {
    public static final String TAG = FragmentAboutUs.class.getSimpleName();

    /**
     * Parallel to layoutIds: entry i is the label inside row i, so both arrays must keep the same
     * length and order.
     */
    public static final int[] tvIds = new int[]{R.id.tv_rate_us, R.id.tv_share, R.id.tv_contact, R.id.tv_more_apps};

    /**
     * Each row is the click target; onClick tells them apart by these ids.
     */
    public static final int[] layoutIds = new int[]{R.id.layout_rate_me, R.id.layout_share, R.id.layout_contact, R.id.layout_more_apps};

    private MainActivity activity;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void initViews() {
        // The cast throws unless the host is MainActivity, whose regularFont is used below.
        activity = (MainActivity) getActivity();
        ScrollView scrollView = rootView.findViewById(R.id.scrollView);
        // Lets the ScrollView send nested scroll events to its parents.
        ViewCompat.setNestedScrollingEnabled(scrollView, true);
        TextView tvAppName = rootView.findViewById(R.id.tv_app_name);
        // The format resource takes the app name first and the version name second.
        tvAppName.setText(String.format(getString(R.string.format_app_name), activity.getString(R.string.app_name), AppInfo.getVersionName(activity)));
        tvAppName.setTypeface(activity.regularFont);
        // The loop bound comes from tvIds, so a shorter layoutIds would throw.
        for (int i = 0; i < tvIds.length; i++) {
            rootView.findViewById(layoutIds[i]).setOnClickListener(this);
            TextView textView = rootView.findViewById(tvIds[i]);
            textView.setTypeface(activity.regularFont);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids other than the four rows fall through to default and are ignored.
        switch (v.getId()) {
            case R.id.layout_rate_me:
                // The package name fills %1$s, so the link always points to the running app's
                // store page.
                String urlRating = String.format("https://play.google.com/store/apps/details?id=%1$s", activity.getPackageName());
                IntentHelper.openUrl(activity, urlRating);
                break;
            case R.id.layout_share:
                String appName = getString(R.string.app_name);
                String urlApp = String.format("https://play.google.com/store/apps/details?id=%1$s", activity.getPackageName());
                // The share text is built from the app name and the same store URL as the rating
                // link.
                String content = String.format(getString(R.string.info_share_app), appName, urlApp);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                // A chooser lets the user pick the app; with no extra flags the text goes as plain
                // EXTRA_TEXT.
                startActivity(Intent.createChooser(intent, getString(R.string.info_share)));
                break;
            case R.id.layout_more_apps:
                String urlMoreApps = "https://play.google.com/store/apps/developer?id=";
                IntentHelper.openUrl(activity, urlMoreApps);
                break;
            case R.id.layout_contact:
                String email = "support@mail.example";
                String subject = "";
                String body = "";
                IntentHelper.sendEmail(activity, email, subject, body);
                break;
            default:
                break;
        }
    }
}
