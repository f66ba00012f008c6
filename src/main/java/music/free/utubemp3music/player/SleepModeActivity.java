/*
 * Lets the user choose a sleep timer of 0 to MAX_MINUTES minutes on a counter and, on Start, saves
 * it and sends MusicService an update action. The remaining time is held in sleepTimeRemaining,
 * which both the Start click and the broadcast receiver write, and is shown as minutes and
 * seconds. The receiver is registered only between onStart and onStop, so countdown updates sent
 * while the screen is hidden are not seen.
 */
package music.free.utubemp3music.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valdedor.counter.view.CounterView;

import music.free.utubemp3music.player.playservice.MusicService;
import unnamed.AppPrefs;

/**
 * Sleep timer screen. The minutes are saved through AppPrefs and MusicService restarts its timer
 * from them; 0 turns the timer off. The remaining time comes from the service's broadcasts.
 */
public class SleepModeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Upper limit passed to the counter.
     */
    private static final int MAX_MINUTES = 120;

    private CounterView counterView;
    private TextView remainingView;
    private long sleepTimeRemaining;

    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every player broadcast shares one intent action; the real event is named in the
            // "action" extra.
            String action = intent.getStringExtra("action");
            // A STOP is treated as the timer ending only while the last second was showing, so a
            // stop at any other time leaves the shown time alone.
            if ("example.musicplayer.action.ACTION_UPDATE_SLEEP_TIME".equals(action)) {
                // Milliseconds; a missing extra gives 0, which shows as zero minutes and zero
                // seconds.
                sleepTimeRemaining = intent.getLongExtra("value", 0);
                showRemaining();
            } else if ("example.musicplayer.action.STOP".equals(action)
                    && sleepTimeRemaining > 0 && sleepTimeRemaining <= 1000) {
                // The last countdown broadcast carries 1000 ms; the next tick stops playback.
                sleepTimeRemaining = 0;
                remainingView.setText(R.string.sleep_off);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_mode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(AppPrefs.getMainColor(this));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sleep_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        remainingView = (TextView) findViewById(R.id.tv_remaining);
        counterView = (CounterView) findViewById(R.id.counter_view);
        counterView.setTextColor(AppPrefs.getThemeColor(this));
        counterView.setMaxCount(MAX_MINUTES);
        // Starts from the last saved minutes.
        counterView.setCount(AppPrefs.getSleepMode(this), false);

        findViewById(R.id.btn_minus).setOnClickListener(this);
        findViewById(R.id.btn_plus).setOnClickListener(this);
        findViewById(R.id.btn_start).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver is never left registered after the
        // screen stops.
        registerReceiver(playerReceiver,
                new IntentFilter("example.musicplayer.action.ACTION_BROADCAST_PLAYER"));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(playerReceiver);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Steps of 1 minute up to 10, then of 5 minutes up to MAX_MINUTES.
     */
    @Override
    public void onClick(View v) {
        // The count is read before stepping, so the step depends on the current value: from 10,
        // plus adds 5 giving 15, minus from 15 takes 5 giving 10, and minus from 10 takes 1 giving
        // 9.
        int count = counterView.getCount();
        switch (v.getId()) {
            case R.id.btn_plus:
                counterView.setStepCount(count < 10 ? 1 : 5);
                counterView.increment();
                break;
            case R.id.btn_minus:
                counterView.setStepCount(count <= 10 ? 1 : 5);
                counterView.decrement();
                break;
            case R.id.btn_start:
                // Saved before the service is started, since the service takes the minutes from
                // AppPrefs.
                AppPrefs.setSleepMode(this, count);
                Intent intent = new Intent(this, MusicService.class);
                intent.setAction("example.musicplayer.action.ACTION_UPDATE_SLEEP_MODE");
                startService(intent);
                // Local estimate until the first broadcast arrives; 15 minutes gives 900000 ms,
                // shown as 15 minutes and 0 seconds.
                sleepTimeRemaining = 60000L * count;
                if (count > 0) {
                    showRemaining();
                } else {
                    remainingView.setText(R.string.sleep_off);
                }
                break;
        }
    }

    private void showRemaining() {
        // Integer division drops the partial second: 90500 ms becomes 90 s, shown as 1 minute and
        // 30 seconds.
        long seconds = sleepTimeRemaining / 1000;
        remainingView.setText(getString(R.string.sleep_remaining, seconds / 60, seconds % 60));
    }
}
