/*
 * Runs a sleep check-in screen that switches between a login view and a main view, both inflated
 * from one layout. Saved credentials are checked at startup, and a successful login writes them to
 * SharedPreferences. The main view loads the current state and recent history through SleepApi
 * callbacks. Each check-in button must be held for HOLD_MS while a fill bar grows; only when the
 * hold is completed does performCheckin send the action, and the view then reloads. The current
 * state key decides which buttons are shown next, and an auth failure from any request clears the
 * saved login and returns to the login view.
 */
package com.example.sleeptracker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All UI state lives in view fields that onCreate sets once, and every SleepApi callback touches
 * them only after checking isFinishing.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Name of the preferences file that holds "username" and "password"; doLogin writes it, and
     * both doLogout and onAuthFailed clear it.
     */
    private static final String PREFS = "sleep_prefs";
    /**
     * Hold duration in milliseconds, used as the animator length. The fill therefore grows
     * linearly from 0 to the full button width over 1.5 s before a check-in fires.
     */
    private static final long HOLD_MS = 1500;

    /**
     * These three maps are keyed by the same action keys. A key missing from them falls back to a
     * sun icon, white text and the raw key as its label.
     */
    private static final Map<String, String> KEY_ICONS  = new HashMap<>();
    private static final Map<String, Integer> KEY_COLORS = new HashMap<>();
    private static final Map<String, String> KEY_LABELS  = new HashMap<>();

    static {
        KEY_ICONS.put("wake",  "☀️"); KEY_ICONS.put("bed",  "🛌");
        KEY_ICONS.put("sleep", "💤");  KEY_ICONS.put("lazy", "😴");

        KEY_COLORS.put("wake",  0xFFFFFFFF); KEY_COLORS.put("bed",  0xFF27AE60);
        KEY_COLORS.put("sleep", 0xFF8E44AD); KEY_COLORS.put("lazy", 0xFF27AE60);

        KEY_LABELS.put("wake",  "清醒"); KEY_LABELS.put("bed",  "躺床");
        KEY_LABELS.put("sleep", "睡眠"); KEY_LABELS.put("lazy", "賴床");
    }

    /**
     * One client serves every request here. It holds the credentials set by setCredentials, so
     * each login, logout or startup restore changes what later calls send.
     */
    private SleepApi api;

    // 登入畫面
    private View loginScreen, mainScreen;
    private EditText inputUsername, inputPassword;
    private TextView loginError;

    // 主畫面
    private TextView statusIcon, statusLabel, statusTime;
    private FrameLayout btnBed, btnSleep, btnLazy, btnWake;
    private View fillBed, fillSleep, fillLazy, fillWake;
    private LinearLayout historyContainer;

    // 長按動畫
    private ValueAnimator currentAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The client has to exist before the stored-credentials check below, because that check
        // calls setCredentials on it.
        api = new SleepApi();

        // 找 View
        loginScreen = findViewById(R.id.loginScreen);
        mainScreen  = findViewById(R.id.mainScreen);

        inputUsername = findViewById(R.id.inputUsername);
        inputPassword = findViewById(R.id.inputPassword);
        loginError    = findViewById(R.id.loginError);

        statusIcon  = findViewById(R.id.statusIcon);
        statusLabel = findViewById(R.id.statusLabel);
        statusTime  = findViewById(R.id.statusTime);

        btnBed   = findViewById(R.id.btnBed);
        btnSleep = findViewById(R.id.btnSleep);
        btnLazy  = findViewById(R.id.btnLazy);
        btnWake  = findViewById(R.id.btnWake);

        fillBed   = findViewById(R.id.fillBed);
        fillSleep = findViewById(R.id.fillSleep);
        fillLazy  = findViewById(R.id.fillLazy);
        fillWake  = findViewById(R.id.fillWake);

        historyContainer = findViewById(R.id.historyContainer);

        // 設定長按按鈕
        setupHoldButton(btnBed,   fillBed,   "bed");
        setupHoldButton(btnSleep, fillSleep, "sleep");
        setupHoldButton(btnLazy,  fillLazy,  "lazy");
        setupHoldButton(btnWake,  fillWake,  "wake");

        // 登入 / 登出
        findViewById(R.id.btnLogin).setOnClickListener(v -> doLogin());
        findViewById(R.id.btnLogout).setOnClickListener(v -> doLogout());

        // 檢查是否已登入
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String savedUser = prefs.getString("username", null);
        String savedPass = prefs.getString("password", null);

        // A saved pair is trusted without contacting the server. If it no longer works, the first
        // loadData gets authFailed and onAuthFailed sends the user back to the login view.
        if (savedUser != null && savedPass != null) {
            api.setCredentials(savedUser, savedPass);
            showMain();
        } else {
            showLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload runs only while the main view is shown. On a fresh launch showMain has
        // already called loadData, so the data is requested twice.
        if (mainScreen.getVisibility() == View.VISIBLE) {
            loadData();
        }
    }

    // ── 登入 / 登出 ──────────────────────────────────────

    private void showLogin() {
        // Clearing both inputs means a logout or an expired session never leaves the previous
        // password in the field.
        loginScreen.setVisibility(View.VISIBLE);
        mainScreen.setVisibility(View.GONE);
        loginError.setVisibility(View.GONE);
        inputUsername.setText("");
        inputPassword.setText("");
    }

    /**
     * Always reloads, so switching to the main view shows fresh status and history.
     */
    private void showMain() {
        loginScreen.setVisibility(View.GONE);
        mainScreen.setVisibility(View.VISIBLE);
        loadData();
    }

    private void doLogin() {
        // The username is trimmed but the password is kept as typed. As a result, "  bob " logs in
        // as "bob", while spaces in a password still count.
        String user = inputUsername.getText().toString().trim();
        String pass = inputPassword.getText().toString();

        if (user.isEmpty() || pass.isEmpty()) {
            loginError.setText("請輸入帳號和密碼");
            loginError.setVisibility(View.VISIBLE);
            return;
        }

        loginError.setVisibility(View.GONE);
        // The button stays disabled until a callback arrives, so repeated taps cannot start
        // parallel logins. Both branches below turn it back on.
        findViewById(R.id.btnLogin).setEnabled(false);
        api.setCredentials(user, pass);

        // A status request doubles as the credential check. The pair is saved only in onResult, so
        // a wrong password is never stored.
        api.getStatus(new SleepApi.StatusCallback() {
            @Override public void onResult(String action, String actionKey, String recordedAt) {
                if (isFinishing()) return;
                findViewById(R.id.btnLogin).setEnabled(true);
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString("username", user).putString("password", pass).apply();
                showMain();
            }
            @Override public void onError(String error, boolean authFailed) {
                if (isFinishing()) return;
                findViewById(R.id.btnLogin).setEnabled(true);
                // authFailed tells a rejected password apart from a network or server error, and
                // only the latter includes the error text.
                loginError.setText(authFailed ? "帳號或密碼錯誤" : "連線失敗：" + error);
                loginError.setVisibility(View.VISIBLE);
            }
        });
    }

    private void doLogout() {
        // Clearing the whole file removes both keys. The next onCreate therefore finds no saved
        // pair and opens the login view.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
        api.setCredentials(null, null);
        showLogin();
    }

    /**
     * Shared by loadData and performCheckin. It clears the stored pair but leaves the client's
     * in-memory credentials as they are.
     */
    private void onAuthFailed() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
        Toast.makeText(this, "登入已過期，請重新登入", Toast.LENGTH_SHORT).show();
        showLogin();
    }

    // ── 資料載入 ──────────────────────────────────────────

    private void loadData() {
        // The status and history requests are independent, so their results may arrive in either
        // order. Each one updates only its own views.
        api.getStatus(new SleepApi.StatusCallback() {
            @Override public void onResult(String action, String actionKey, String recordedAt) {
                if (isFinishing()) return;
                updateStatusUI(actionKey, recordedAt);
                updateButtons(actionKey);
            }
            @Override public void onError(String error, boolean authFailed) {
                if (isFinishing()) return;
                // An auth failure takes precedence: the user is sent back to log in instead of
                // seeing the connection error.
                if (authFailed) { onAuthFailed(); return; }
                statusLabel.setText("連線失敗");
                statusTime.setVisibility(View.VISIBLE);
                statusTime.setText(error);
            }
        });

        // Asks for the 10 most recent records. A failure here is ignored, so the history list
        // keeps whatever it last showed.
        api.getHistory(10, new SleepApi.HistoryCallback() {
            @Override public void onResult(JSONArray records) {
                if (isFinishing()) return;
                updateHistory(records);
            }
            @Override public void onError(String error, boolean authFailed) {}
        });
    }

    private void updateStatusUI(String key, String recordedAt) {
        // A missing or empty key means there is no record yet. The screen shows the default sun
        // icon in white, and the time line is hidden.
        if (key == null || key.isEmpty()) {
            statusIcon.setText("☀️"); statusLabel.setText("目前狀態：無紀錄");
            statusLabel.setTextColor(0xFFFFFFFF); statusTime.setVisibility(View.GONE);
            return;
        }
        // An unknown key is shown as itself. For example, a key "nap" would display as "目前狀態：nap"
        // in white.
        String label = KEY_LABELS.getOrDefault(key, key);
        statusIcon.setText(KEY_ICONS.getOrDefault(key, "☀️"));
        statusLabel.setText("目前狀態：" + label);
        statusLabel.setTextColor(KEY_COLORS.getOrDefault(key, 0xFFFFFFFF));
        // Both formatTime and calcElapsed need at least 15 characters. Shorter timestamps hide the
        // time line instead of showing a half-parsed string.
        if (recordedAt != null && recordedAt.length() >= 15) {
            statusTime.setText("自 " + formatTime(recordedAt) + "（" + calcElapsed(recordedAt) + "）");
            statusTime.setVisibility(View.VISIBLE);
        } else {
            statusTime.setVisibility(View.GONE);
        }
    }

    private void updateButtons(String key) {
        // Each state offers exactly two next actions. For example, after "sleep" only lazy and
        // wake are shown, and after "bed" only sleep and wake.
        boolean showBed = false, showSleep = false, showLazy = false, showWake = false;
        // No record is treated like "wake", so the first action can only be bed or sleep.
        if (key == null || key.isEmpty()) {
            showBed = true; showSleep = true;
        } else {
            switch (key) {
                case "wake":  showBed = true;  showSleep = true;  break;
                case "bed":   showSleep = true; showWake = true;  break;
                case "sleep": showLazy = true;  showWake = true;  break;
                case "lazy":  showSleep = true; showWake = true;  break;
                default:      showBed = true;   showSleep = true;
            }
        }
        btnBed.setVisibility(showBed ? View.VISIBLE : View.GONE);
        btnSleep.setVisibility(showSleep ? View.VISIBLE : View.GONE);
        btnLazy.setVisibility(showLazy ? View.VISIBLE : View.GONE);
        btnWake.setVisibility(showWake ? View.VISIBLE : View.GONE);
    }

    // ── 長按填充動畫 ──────────────────────────────────────

    private void setupHoldButton(FrameLayout btn, View fillView, String actionType) {
        btn.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only one hold animation exists across all four buttons. Any running one is
                    // cancelled first, so two buttons cannot count down at the same time.
                    cancelAnim();
                    // Stops a parent container from taking the gesture (for example, to scroll),
                    // which would send ACTION_CANCEL and abort the hold.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
                    anim.setDuration(HOLD_MS);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.addUpdateListener(animation -> {
                        // Each frame sets the fill width to the current fraction of the button
                        // width. A 300 px button is 150 px filled at 750 ms.
                        float fraction = (float) animation.getAnimatedValue();
                        ViewGroup.LayoutParams lp = fillView.getLayoutParams();
                        lp.width = (int)(btn.getWidth() * fraction);
                        fillView.setLayoutParams(lp);
                    });
                    anim.addListener(new AnimatorListenerAdapter() {
                        // This flag belongs to one animator, because each press creates a new
                        // listener. The animator framework also calls onAnimationEnd after a
                        // cancel, and the flag is what tells the two cases apart.
                        private boolean cancelled = false;
                        @Override public void onAnimationCancel(Animator animation) { cancelled = true; }
                        // Reached both on a completed hold and on a cancel. The fill is reset in
                        // either case, but a check-in is sent only when the full HOLD_MS passed
                        // without cancelAnim.
                        @Override public void onAnimationEnd(Animator animation) {
                            resetFill(fillView);
                            if (!cancelled) performCheckin(actionType);
                        }
                    });
                    // Stored so that a later release, cancel or new press can stop it through
                    // cancelAnim.
                    currentAnim = anim;
                    anim.start();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing the finger gives the parent back its gesture handling and cancels
                    // the countdown, so lifting early never checks in.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    cancelAnim();
                    resetFill(fillView);
                    return true;
            }
            return false;
        });
    }

    private void cancelAnim() {
        // Cancelling fires onAnimationCancel and then onAnimationEnd, which clears the fill and
        // skips the check-in. Setting the field to null makes a repeated call do nothing.
        if (currentAnim != null && currentAnim.isRunning()) currentAnim.cancel();
        currentAnim = null;
    }

    /**
     * Shrinks the fill back to zero width. It runs both on release and when the animator ends, so
     * the bar is always empty after each attempt.
     */
    private void resetFill(View fillView) {
        ViewGroup.LayoutParams lp = fillView.getLayoutParams();
        lp.width = 0;
        fillView.setLayoutParams(lp);
    }

    // ── 打卡 ──────────────────────────────────────────────

    private void performCheckin(String type) {
        // 震動回饋
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        }

        // The buttons stay disabled until the request finishes, which blocks a second check-in
        // while one is in flight. Every callback branch re-enables them.
        setButtonsEnabled(false);
        api.checkin(type, new SleepApi.CheckinCallback() {
            @Override public void onResult(int id, String recordedAt, String action) {
                if (isFinishing()) return;
                // The toast prefers the action text returned by the server and falls back to the
                // sent key, for example "bed ✓".
                Toast.makeText(MainActivity.this, (action != null ? action : type) + " ✓", Toast.LENGTH_SHORT).show();
                setButtonsEnabled(true);
                loadData();
            }
            @Override public void onError(String error, boolean authFailed) {
                if (isFinishing()) return;
                // The buttons are re-enabled before switching views, so they are usable again
                // after the user logs back in.
                if (authFailed) { setButtonsEnabled(true); onAuthFailed(); return; }
                Toast.makeText(MainActivity.this, "打卡失敗：" + error, Toast.LENGTH_LONG).show();
                setButtonsEnabled(true);
            }
        });
    }

    private void setButtonsEnabled(boolean enabled) {
        // Affects all four buttons whether or not they are visible, and dims them to half opacity
        // while disabled.
        FrameLayout[] btns = {btnBed, btnSleep, btnLazy, btnWake};
        float alpha = enabled ? 1.0f : 0.5f;
        for (FrameLayout b : btns) {
            b.setEnabled(enabled);
            b.setAlpha(alpha);
        }
    }

    // ── 歷史紀錄 ──────────────────────────────────────────

    private void updateHistory(JSONArray records) {
        // The list is rebuilt from scratch on every load, so repeated loads never pile up rows.
        historyContainer.removeAllViews();
        int n = records.length();
        // An empty result shows a single grey placeholder line instead of a blank area.
        if (n == 0) {
            TextView empty = new TextView(this);
            empty.setText("尚無紀錄");
            empty.setTextColor(0xFF888888);
            empty.setTextSize(14);
            historyContainer.addView(empty);
            return;
        }
        for (int i = 0; i < n; i++) {
            try {
                JSONObject rec = records.getJSONObject(i);
                String recordedAt = rec.getString("recorded_at");
                String action = rec.getString("action");

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                int pad = dpToPx(8);
                row.setPadding(0, pad, 0, pad);

                TextView timeView = new TextView(this);
                timeView.setText(formatTime(recordedAt));
                timeView.setTextColor(0xFF888888);
                timeView.setTextSize(14);
                // A width of 0 with weight 1 lets the time column take all the space left over,
                // which pushes the action text to the right edge.
                timeView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                TextView actionView = new TextView(this);
                actionView.setText(action);
                // 依顯示標籤反查對應顏色
                int color = 0xFFFFFFFF;
                // History stores display labels rather than keys, so the label is looked up in
                // reverse to find its key and color. "賴床" maps to lazy and is shown green, and an
                // unknown label stays white.
                for (Map.Entry<String, String> e : KEY_LABELS.entrySet()) {
                    if (e.getValue().equals(action)) {
                        color = KEY_COLORS.getOrDefault(e.getKey(), 0xFFFFFFFF);
                        break;
                    }
                }
                actionView.setTextColor(color);
                actionView.setTextSize(14);
                actionView.setGravity(Gravity.END);

                row.addView(timeView);
                row.addView(actionView);
                historyContainer.addView(row);

                // A 1 px divider goes between rows but not after the last index.
                if (i < n - 1) {
                    View div = new View(this);
                    div.setBackgroundColor(0xFF333333);
                    div.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    historyContainer.addView(div);
                }
            } catch (Exception ignored) {}
        }
    }

    // ── 工具 ──────────────────────────────────────────────

    private String formatTime(String dt) {
        // Text that is too short comes back unchanged, and null becomes an empty string.
        if (dt == null || dt.length() < 15) return dt != null ? dt : "";
        // Reads fixed positions, skipping the year (0–3) and the separator at index 8. Month 4–5,
        // day 6–7, hour 9–10 and minute 11–12 give "MM/DD HH:mm", and the seconds are dropped.
        return dt.substring(4,6)+"/"+dt.substring(6,8)+" "
             +dt.substring(9,11)+":"+dt.substring(11,13);
    }

    private String calcElapsed(String dt) {
        if (dt == null || dt.length() < 15) return "";
        try {
            Calendar cal = Calendar.getInstance();
            // The fields use the same fixed layout as formatTime, read in the device's local time
            // zone. The month is decremented because Calendar months start at 0.
            cal.set(Integer.parseInt(dt.substring(0,4)),
                    Integer.parseInt(dt.substring(4,6))-1,
                    Integer.parseInt(dt.substring(6,8)),
                    Integer.parseInt(dt.substring(9,11)),
                    Integer.parseInt(dt.substring(11,13)),
                    Integer.parseInt(dt.substring(13,15)));
            // Without this, Calendar.getInstance keeps the current milliseconds and the difference
            // would be off by up to a second.
            cal.set(Calendar.MILLISECOND, 0);
            long diff = (System.currentTimeMillis() - cal.getTimeInMillis()) / 1000;
            // A timestamp in the future is clamped to zero and reported as "剛剛".
            if (diff < 0) diff = 0;
            if (diff < 60) return "剛剛";
            if (diff < 3600) return (diff/60)+" 分鐘前";
            // Hours are followed by the leftover minutes. For example, diff 3725 s gives 1 hour
            // and (125/60)=2 minutes, so "1 小時 2 分鐘前", while 125 s on its own returns "2 分鐘前".
            return (diff/3600)+" 小時 "+((diff%3600)/60)+" 分鐘前";
        } catch (Exception e) { return ""; }
    }

    private int dpToPx(int dp) {
        // The result is truncated toward zero. For example, 8 dp at density 2.75 gives 22 px.
        return (int)(dp * getResources().getDisplayMetrics().density);
    }
}
