/*
 * Drives MainActivity under Robolectric against the stub server, which runs in its own JVM process
 * and prints the port it listens on. That port goes into the sleeptracker.server property, which
 * SleepApi reads. SleepApi answers on real background threads and posts to the main looper, so
 * until polls with real sleeps and idles the main looper between checks. Every test starts a fresh
 * server with amy:secret and no check-ins, and stopServer kills it afterwards.
 */
package com.example.sleeptracker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

// 透過 MainActivity 對 stubs/SleepServer.java（替身伺服器，於空閒的埠啟動）測試
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Process server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port "0" lets the server choose a free port.
        start("0", "amy:secret");
    }

    private void start(String port, String users) throws Exception {
        // Runs the stub source file directly with the same JDK that runs the tests.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/SleepServer.java", port, users).start();
        // Blocks until the server prints its port, so it is already listening before the first
        // request.
        url = "http://localhost:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("sleeptracker.server", url);
    }

    @After
    public void stopServer() {
        server.destroy();
        // Undoes the pause set in liftingEarlyStoresNothing so later tests get normal frames.
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void opensOnLoginScreenWithoutSavedLogin() {
        MainActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginScreen).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.mainScreen).getVisibility());
    }

    @Test
    public void rightLoginOpensMainScreenAndSavesIt() {
        MainActivity a = loggedIn();
        // The new server has no check-ins, so its status fields are null and history holds only
        // the placeholder row.
        assertEquals("目前狀態：無紀錄", text(a, R.id.statusLabel));
        assertEquals(Arrays.asList("尚無紀錄"), history(a));
        assertEquals("amy", prefs().getString("username", null));
    }

    @Test
    public void loginShowsWhatWentWrong() throws Exception {
        MainActivity a = open();
        // An empty password is rejected without a request, so the message is there at once and no
        // until is needed.
        login(a, "amy", "");
        assertEquals("請輸入帳號和密碼", text(a, R.id.loginError));
        login(a, "amy", "wrong");
        // A wrong password gets a 401 from the server, which the screen shows as this message.
        until(() -> text(a, R.id.loginError).equals("帳號或密碼錯誤"));
        server.destroy();
        // Waiting for the process to exit makes the next login fail to connect instead of reaching
        // the old server.
        server.waitFor();
        login(a, "amy", "secret");
        until(() -> text(a, R.id.loginError).startsWith("連線失敗："));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginScreen).getVisibility());
        // None of the failed logins saved a username.
        assertFalse(prefs().contains("username"));
    }

    @Test
    public void statusAndHistoryFollowCheckins() throws Exception {
        // Check-ins made directly as amy before the activity opens.
        http("POST", "/api/checkin", "{\"action\":\"bed\"}");
        http("POST", "/api/checkin", "{\"action\":\"sleep\"}");
        MainActivity a = loggedIn();
        assertEquals("目前狀態：睡眠", text(a, R.id.statusLabel));
        assertEquals(View.VISIBLE, a.findViewById(R.id.statusTime).getVisibility());
        assertTrue(text(a, R.id.statusTime).startsWith("自 "));
        // History lists the newest first, because the server walks its list from the end.
        assertEquals(Arrays.asList("睡眠", "躺床"), history(a));
        assertEquals(View.GONE, a.findViewById(R.id.btnBed).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnSleep).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnLazy).getVisibility());
        // After "sleep", only the lazy and wake buttons stay visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnWake).getVisibility());
    }

    @Test
    public void holdingAButtonChecksIn() throws Exception {
        MainActivity a = loggedIn();
        touch(a, MotionEvent.ACTION_DOWN);
        // Moves the main looper's clock 1500 ms ahead, so the hold runs to its end without real
        // waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        until(() -> "睡眠 ✓".equals(ShadowToast.getTextOfLatestToast())
            && text(a, R.id.statusLabel).equals("目前狀態：睡眠"));
        // Confirms the check-in reached the server, not just the screen.
        assertTrue(http("GET", "/api/history?limit=10", null).contains("\"action_key\":\"sleep\""));
    }

    @Test
    public void liftingEarlyStoresNothing() throws Exception {
        MainActivity a = loggedIn();
        // With the Choreographer paused, frames run only as frames() advances the looper clock, so
        // the hold lasts exactly as long as the test says.
        ShadowChoreographer.setPaused(true);
        touch(a, MotionEvent.ACTION_DOWN);
        // 60 frames of 16 ms is 960 ms held, less than the 1500 ms that checks in within
        // holdingAButtonChecksIn.
        frames(60);
        touch(a, MotionEvent.ACTION_UP);
        frames(60);
        assertTrue(a.findViewById(R.id.btnSleep).isEnabled());
        // An empty history array shows that nothing was sent.
        assertEquals("[]", http("GET", "/api/history?limit=10", null));
    }

    @Test
    public void logoutClearsTheSavedLoginThatReopeningUses() {
        loggedIn();
        // A second activity logs in on its own from the saved username and password.
        MainActivity again = open();
        assertEquals(View.VISIBLE, again.findViewById(R.id.mainScreen).getVisibility());
        again.findViewById(R.id.btnLogout).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.loginScreen).getVisibility());
        assertFalse(prefs().contains("username"));
    }

    @Test
    public void refusedSavedLoginReturnsToLogin() {
        // The server refuses this saved password with 401.
        prefs().edit().putString("username", "amy").putString("password", "old").commit();
        MainActivity a = open();
        until(() -> a.findViewById(R.id.loginScreen).getVisibility() == View.VISIBLE);
        assertEquals("登入已過期，請重新登入", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("username"));
    }

    @Test
    public void refusedCheckinLeavesButtonsUsableAfterLoggingInAgain() throws Exception {
        MainActivity a = loggedIn();
        server.destroy();
        server.waitFor();
        // Restarts on the same port, taken from after the last colon of url, with a new password,
        // so the app's saved credentials are now refused.
        start(url.substring(url.lastIndexOf(':') + 1), "amy:new");
        touch(a, MotionEvent.ACTION_DOWN);
        // The hold sends a check-in, which gets a 401 and sends the app back to login.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        until(() -> a.findViewById(R.id.loginScreen).getVisibility() == View.VISIBLE);
        login(a, "amy", "new");
        until(() -> a.findViewById(R.id.mainScreen).getVisibility() == View.VISIBLE);
        // The button is usable again after the refusal and a fresh login.
        assertTrue(a.findViewById(R.id.btnSleep).isEnabled());
    }

    private static MainActivity open() {
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity loggedIn() {
        MainActivity a = open();
        login(a, "amy", "secret");
        // Waits until the main screen is shown and both the history and the status answers have
        // been applied.
        until(() -> a.findViewById(R.id.mainScreen).getVisibility() == View.VISIBLE
            && !history(a).isEmpty() && !text(a, R.id.statusLabel).isEmpty());
        return a;
    }

    private static void login(MainActivity a, String user, String pass) {
        ((EditText) a.findViewById(R.id.inputUsername)).setText(user);
        ((EditText) a.findViewById(R.id.inputPassword)).setText(pass);
        a.findViewById(R.id.btnLogin).performClick();
    }

    private static void touch(MainActivity a, int action) {
        // Down time, event time, x, y and meta state are all 0; only the action matters here.
        a.findViewById(R.id.btnSleep).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    // 讓主執行緒處理背景呼叫的回呼，直到條件成立
    private static void until(BooleanSupplier done) {
        // Gives up after 10 s of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            // Runs the callbacks that background threads posted since the last check.
            shadowOf(getMainLooper()).idle();
        }
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // 歷史紀錄各列顯示的動作
    private static List<String> history(MainActivity a) {
        List<String> out = new ArrayList<>();
        ViewGroup c = a.findViewById(R.id.historyContainer);
        for (int i = 0; i < c.getChildCount(); i++) {
            View v = c.getChildAt(i);
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
            else if (v instanceof ViewGroup) out.add(((TextView) ((ViewGroup) v).getChildAt(1)).getText().toString());
        }
        return out;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sleep_prefs", Context.MODE_PRIVATE);
    }

    // 以 amy 直接呼叫替身伺服器
    private String http(String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Basic "
            + Base64.getEncoder().encodeToString("amy:secret".getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // getInputStream throws for status 400 and above, so a refused request fails the test.
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
