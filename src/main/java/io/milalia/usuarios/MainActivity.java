/*
 * Runs a remote-control client for assigned vehicles, with every screen built in code. Each screen
 * goes through page(): login leads to the vehicle list, and the vehicle list leads to the control
 * panel. HTTP calls run on one background thread and hand their results back to the main thread,
 * where they are dropped if the screen has changed since the call. On the control panel, choosing
 * a mode opens a WebSocket. Joysticks, quick buttons, camera, tilt and voice input all reach it
 * through command() and send(), which number each message and match server responses by that id.
 * disconnect() is the shared teardown reached from stop actions, failures, mode changes and
 * lifecycle callbacks.
 */
package io.milalia.usuarios;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written on the main thread. Background HTTP results and socket callbacks
 * come back through main.post, and credential callbacks through runOnUiThread, before they touch
 * any state.
 */
public final class MainActivity extends ComponentActivity {
  /**
   * Base for REST calls; the socket URL is made from it by replacing the https scheme with wss.
   */
  private static final String API = "https://api-vehiculo.example";
  /**
   * Sent as the Origin header on the control socket.
   */
  private static final String ORIGIN = "https://panel-vehiculo.example";
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so requests run one at a time in the order they were submitted; onDestroy
   * shuts it down.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Maps a message id to its pending 4-second timeout. An entry is removed when a response for
   * that id arrives, when it fires, or when disconnect() clears all of them.
   */
  private final HashMap<Integer, Runnable> deadlines = new HashMap<>();
  /**
   * screenVersion is bumped by every page() call; callbacks compare it against the value they
   * captured to detect a replaced screen.
   */
  private LinearLayout content; private TextView status; private Button arm; private int screenVersion = 0;
  /**
   * An empty token sends no Authorization header. vehicle 0 means no unit is selected, which hides
   * the stop button and lets back leave the activity. nextId only grows, so message ids are not
   * reused within the activity.
   */
  private WebSocketClient socket; private String token = ""; private int vehicle = 0, nextId = 0; private boolean armed = false; private boolean connected = false;
  /**
   * Only the response to lastCommandId is acted on. pulseUntil is an uptime deadline that keeps
   * the heartbeat alive, and activePointer is -1 while no touch holds a control.
   */
  private int lastCommandId = 0; private long pulseUntil = 0; private int activePointer = -1; private Button activeButton;
  private final HashMap<String, Button> modeButtons = new HashMap<>();
  private final ArrayList<Button> quickButtons = new ArrayList<>();
  private final ArrayList<Runnable> stickResets = new ArrayList<>();
  private final ArrayList<IntConsumer> stickDisplays = new ArrayList<>();
  private Runnable stickExpiry;
  private CancellationSignal savedPasswordRequest;
  /**
   * Held in a field rather than called directly, so the credential chooser can be replaced.
   */
  private SavedPasswords.Picker savedPasswordPicker = SavedPasswords::choose;
  private boolean autofillPending = false;
  /**
   * intention counts every movement order sent, including stops.
   */
  private String inputMode = "manual"; private int assistCode = 0; private int intention = 0;
  private String pendingMode;
  private boolean permissionReady = false;
  private int pendingScreen = 0;
  private GestureCamera camera; private TiltInput tilt;
  private NativeVoice voice; private TextView inputHint; private LinearLayout cameraCard; private LinearLayout tiltTools;
  private FrameLayout cameraView; private boolean voiceBusy; private int voiceRun = 0;
  /**
   * The codes of the last accepted voice plan are sent with the next plan request as its previous
   * codes.
   */
  private JSONArray lastVoiceCodes = new JSONArray(); private final ArrayList<Runnable> voiceTimers = new ArrayList<>();
  /**
   * The activity always opens on the login screen.
   */
  @Override public void onCreate(Bundle bundle) { super.onCreate(bundle); login(); }
  /**
   * Re-sends a keep-alive every 300 ms while armed and connected, and only while something still
   * holds movement: a joystick or button touch, a non-zero assisted code, or an unexpired pulse.
   * For example, a 2000 ms pulse sent at uptime 10000 keeps sending at about 10300, 10600 and so
   * on until 12000, then stops rescheduling.
   */
  private final Runnable heartbeat = new Runnable() { public void run() {
    // The keep-alive is sent without a deadline, so it leaves lastCommandId and the response
    // matching untouched.
    if (!armed || !connected || (activePointer == -1 && assistCode == 0 && SystemClock.uptimeMillis() >= pulseUntil)) return; send("latido", new JSONObject(), false); main.postDelayed(this, 300);
  }};

  /**
   * Builds a rounded background with its radius in dp; a stroke colour of 0 draws no border.
   */
  private GradientDrawable surface(int fill, int stroke, int radius) {
    GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(radius));
    if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
  }
  /**
   * Not attached to any parent; the caller places it.
   */
  private TextView label(String value, int size, int color) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
    view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); return view;
  }

  /**
   * Clears per-screen state before building the new one. Bumping screenVersion makes pending
   * request callbacks and login watchers from the old screen ignore themselves.
   * showRequestedMovement(0, 0) runs before the stick lists are cleared, so any pending stick
   * expiry is cancelled.
   */
  private void page(String title) {
    cancelSavedPasswordRequest(); screenVersion++; autofillPending = false; arm = null; modeButtons.clear();
    quickButtons.clear(); showRequestedMovement(0, 0); stickResets.clear(); stickDisplays.clear();
    LinearLayout outer = new LinearLayout(this); outer.setOrientation(LinearLayout.VERTICAL); outer.setBackgroundColor(Color.rgb(243, 241, 233));
    // Pads the root by the system window insets so the header and footer stay clear of the status
    // and navigation bars.
    outer.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
    LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(12), dp(8), dp(12), dp(8)); header.setBackgroundColor(Color.rgb(22, 44, 37));
    ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.mando); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); header.addView(mark, new LinearLayout.LayoutParams(dp(32), dp(32)));
    TextView name = label("  Excavadora IoT", 17, Color.WHITE); name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The stop button appears only once a vehicle is selected. It sends a stop only while armed
    // but disarms in every case, and its status text states that there is no physical
    // confirmation.
    if (vehicle > 0) { Button stop = new Button(this); stop.setText("DETENER"); stop.setTextColor(Color.WHITE); stop.setTextSize(14); stop.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); stop.setGravity(Gravity.CENTER); stop.setPadding(dp(14), dp(9), dp(14), dp(9)); stop.setBackground(surface(Color.rgb(139, 51, 42), Color.rgb(170, 87, 72), 8)); stop.setBackgroundTintList(null); animatePress(stop);
      stop.setContentDescription("DETENER y desarmar el mando");
      stop.setOnClickListener(view -> { if (armed) command(0, 0, false); disconnect(); status.setText("Mando desarmado. Sin confirmación física de detención."); }); header.addView(stop, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(52))); }
    outer.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
    // content is replaced here; text(), card(), row() and the one-argument button() all add to
    // whichever content the latest page() created.
    content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(10), dp(10), dp(10), dp(10)); scroll.addView(content); outer.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    TextView heading = text(title, 22); heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    // A polite live region, so accessibility services announce each new status message.
    status = text("", 13); status.setTextColor(Color.rgb(88, 103, 91)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // The footer is added after the scroll view so it stays pinned below it; setContentView
    // replaces the previous screen entirely.
    TextView footer = label("Autor de Ejemplo", 10, Color.rgb(88, 103, 91)); footer.setGravity(Gravity.CENTER); footer.setPadding(0, dp(6), 0, dp(6)); outer.addView(footer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    setContentView(outer);
  }

  /**
   * Adds a titled, bordered vertical panel to content and returns it, so callers can append their
   * own rows.
   */
  private LinearLayout card(String heading) {
    LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); view.setPadding(dp(10), dp(9), dp(10), dp(9));
    view.setBackground(surface(Color.rgb(255, 253, 246), Color.rgb(217, 216, 204), 12));
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.setMargins(0, dp(6), 0, dp(6)); content.addView(view, layout);
    TextView title = label(heading, 14, Color.rgb(31, 49, 40)); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); view.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); return view; }
  /**
   * Converts dp to pixels and rounds; at a density of 2.75, dp(12) is 33 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Unlike label(), this adds the view straight to the current content.
   */
  private TextView text(String value, int size) { TextView view = new TextView(this); view.setTextColor(Color.rgb(31, 49, 40)); view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); view.setTextSize(size); view.setText(value); view.setPadding(0, dp(8), 0, dp(8)); content.addView(view); return view; }
  /**
   * A success callback that may throw; request() routes any exception to failure().
   */
  private interface Result { void accept(String body) throws Exception; }
  private Button button(String label, Runnable action) { return button(content, label, action); }
  private void animatePress(Button target) {
    ObjectAnimator pressed = ObjectAnimator.ofPropertyValuesHolder(target, PropertyValuesHolder.ofFloat(View.SCALE_X, .97f), PropertyValuesHolder.ofFloat(View.SCALE_Y, .97f));
    pressed.setDuration(80);
    ObjectAnimator released = ObjectAnimator.ofPropertyValuesHolder(target, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f));
    released.setDuration(140); pressed.setInterpolator(new DecelerateInterpolator()); released.setInterpolator(new DecelerateInterpolator());
    StateListAnimator animation = new StateListAnimator();
    animation.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressed);
    animation.addState(new int[]{}, released); target.setStateListAnimator(animation);
  }
  /**
   * Inside content the button spans the full width. Inside any other row it takes an equal
   * weighted share, so three buttons in a row each get a third.
   */
  private Button button(LinearLayout parent, String label, Runnable action) { Button view = new Button(this); view.setText(label); view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); view.setTextSize(14); view.setTextColor(Color.rgb(31, 49, 40));
    GradientDrawable drawable = new GradientDrawable(); drawable.setColor(Color.WHITE); drawable.setStroke(dp(1), Color.rgb(191, 198, 184)); drawable.setCornerRadius(dp(8)); view.setBackground(drawable); view.setPadding(dp(8), dp(10), dp(8), dp(10)); view.setBackgroundTintList(null); view.setAllCaps(false); view.setMinHeight(dp(44)); view.setMinimumHeight(dp(44)); animatePress(view);
    // The choice depends on identity with the current content, not on the parent's type.
    LinearLayout.LayoutParams layout = parent == content
      ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    layout.setMargins(dp(4), dp(5), dp(4), dp(5)); parent.addView(view, layout);
    // With a null action no click listener is set, which leaves callers free to attach their own.
    if (action != null) view.setOnClickListener(event -> action.run()); return view; }
  /**
   * Captures the token and the screen version when the call is made, so a later logout cannot
   * change this request's header. The result or failure is delivered only if the same screen is
   * still showing.
   */
  private void request(String method, String path, JSONObject body, Result result, Runnable failed) {
    String bearer = token; int currentPage = screenVersion;
    network.execute(() -> {
      try {
        String response = http(method, path, body, bearer);
        main.post(() -> { if (currentPage == screenVersion) try { result.accept(response); } catch (Exception error) { failure(error, failed); } });
      } catch (Exception error) { main.post(() -> { if (currentPage == screenVersion) failure(error, failed); }); }
    });
  }
  /**
   * Runs the caller's recovery first, then shows the exception message in the status line.
   */
  private void failure(Exception error, Runnable failed) { if (failed != null) failed.run(); status.setText(error.getMessage()); }
  /**
   * Opens one HTTPS connection per call. The read timeout is 20 s for the plan endpoint and 6 s
   * for everything else. Redirects are not followed, so a 3xx answer fails the status check like
   * any other non-2xx code.
   */
  private String http(String method, String path, JSONObject body, String bearer) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(API + path).openConnection();
    connection.setConnectTimeout(6000); connection.setReadTimeout(path.equals("/ia/plan") ? 20000 : 6000); connection.setInstanceFollowRedirects(false); connection.setRequestMethod(method);
    // The Authorization header is added only when a token was captured.
    connection.setRequestProperty("ngrok-skip-browser-warning", "1"); if (!bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
    try { if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
      // 401 and 403 get their own message; any other code outside 200 to 299 reports the number.
      int response = connection.getResponseCode(); if (response < 200 || response >= 300) { if (response == 401 || response == 403) throw new IllegalStateException("Acceso rechazado (" + response + ")."); throw new IllegalStateException("La API respondió con HTTP " + response + "."); }
      // Reads the whole body into memory in 4 KB chunks and decodes it as UTF-8.
      try (InputStream input = connection.getInputStream()) { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); return output.toString("UTF-8"); } }
    finally { connection.disconnect(); }
  }
  /**
   * Takes alternating keys and values, so data("codigo", 5, "intencion", 3) gives
   * {"codigo":5,"intencion":3}. A non-String key throws ClassCastException, and an odd count reads
   * past the end of the array.
   */
  private JSONObject data(Object... values) { JSONObject object = new JSONObject(); try { for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]); return object; } catch (JSONException error) { throw new IllegalArgumentException(error); } }
  /**
   * Clears the token and the vehicle before page(), so the login screen has no stop button and
   * later requests carry no bearer.
   */
  private void login() {
    token = ""; vehicle = 0; page("Mando IoT"); getLayoutInflater().inflate(R.layout.login_fields, content, true);
    EditText email = findViewById(R.id.login_email); EditText password = findViewById(R.id.login_password);
    RememberedLogin remembered = new RememberedLogin(this); RememberedLogin.Entry saved = remembered.read();
    CheckBox rememberPassword = findViewById(R.id.login_remember);
    // A remembered entry fills both fields and ticks the box.
    if (saved != null) { email.setText(saved.username); password.setText(saved.password); rememberPassword.setChecked(true); }
    // Unticking deletes the stored entry at once, not at the next login.
    rememberPassword.setOnCheckedChangeListener((ignored, checked) -> { if (!checked) remembered.clear(); });
    // Captured so the watcher below goes quiet once this login screen is replaced.
    int loginVersion = screenVersion;
    Button choosePassword = button("Usar contraseña guardada", null); choosePassword.setId(R.id.login_saved_password);
    choosePassword.setOnClickListener(ignored -> chooseSavedPassword(email, password, choosePassword));
    TextWatcher autofillWatcher = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence ignored, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence ignored, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable ignored) {
        // Reports only after the autofill route in chooseSavedPassword set autofillPending and
        // both fields hold text; it then clears the flag so the message appears once.
        if (!autofillPending || loginVersion != screenVersion || email.length() <= 0 || password.length() <= 0) return;
        autofillPending = false; status.setText("Acceso colocado. Pulsa Iniciar sesión.");
      }
    };
    email.addTextChangedListener(autofillWatcher);
    password.addTextChangedListener(autofillWatcher);
    Button login = button("Iniciar sesión", null);
    login.setOnClickListener(ignored -> {
      // Any pending credential picker is cancelled first. The email is trimmed but the password is
      // not.
      cancelSavedPasswordRequest(); choosePassword.setEnabled(true); String name = email.getText().toString().trim(); String secret = password.getText().toString(); if (name.isEmpty() || secret.isEmpty()) { status.setText("Escribe tu correo y contraseña."); return; }
      login.setEnabled(false); status.setText("Iniciando sesión…");
      // Accepts only accounts whose role is "usuario". The password is saved when the box is
      // ticked and cleared otherwise; savedLocally is true when not remembering, so the warning
      // appears only on a failed save. Autofill is committed on API 26 and later. The warning is
      // set after vehicles() has built its screen, so it replaces the "querying" status. On
      // failure the login button is enabled again.
      request("POST", "/comercial/acceso", data("correo", name, "clave", secret), response -> { JSONObject object = new JSONObject(response); if (!"usuario".equals(object.optString("rol"))) throw new IllegalStateException("Usa una cuenta de usuario con vehículos asignados."); token = object.getString("token"); boolean savedLocally; if (rememberPassword.isChecked()) savedLocally = remembered.save(name, secret); else { remembered.clear(); savedLocally = true; } if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { AutofillManager manager = getSystemService(AutofillManager.class); if (manager != null) manager.commit(); } vehicles(); if (!savedLocally) status.setText("Sesión iniciada. No se pudo guardar el acceso en este dispositivo."); }, () -> login.setEnabled(true));
    });
  }
  /**
   * Ignores the result if the activity is ending or these fields no longer belong to the current
   * screen; findViewById then returns the new screen's views or null.
   */
  private void fillSavedPassword(GetCredentialResponse response, EditText email, EditText password) {
    if (isFinishing() || isDestroyed() || findViewById(R.id.login_email) != email || findViewById(R.id.login_password) != password) return;
    // Any other credential type only shows a hint and leaves the fields untouched.
    if (!(response.getCredential() instanceof PasswordCredential)) { status.setText("Selecciona una contraseña guardada para esta cuenta."); return; }
    cancelSavedPasswordRequest(); View chooser = findViewById(R.id.login_saved_password); if (chooser != null) chooser.setEnabled(true);
    PasswordCredential credential = (PasswordCredential) response.getCredential();
    email.setText(credential.getId());
    // Moves the cursor to the end of the filled password.
    password.setText(credential.getPassword()); password.setSelection(password.length());
    status.setText("Acceso guardado colocado. Pulsa Iniciar sesión.");
  }
  /**
   * The platform autofill route is tried first; when requestAutofill returns true it handles the
   * fill, and the callback arms the watcher in login(). Otherwise the credential picker runs with
   * its own cancellation signal, and the button stays disabled until it answers.
   */
  private void chooseSavedPassword(EditText email, EditText password, Button choosePassword) {
    cancelSavedPasswordRequest();
    int loginVersion = screenVersion;
    if (SavedPasswords.requestAutofill(this, email, () -> {
      if (loginVersion != screenVersion) return; autofillPending = true; status.setText("Selecciona tu acceso en tu gestor de contraseñas.");
    })) return;
    CancellationSignal cancellation = new CancellationSignal();
    savedPasswordRequest = cancellation;
    choosePassword.setEnabled(false); status.setText("Selecciona tu contraseña guardada…");
    savedPasswordPicker.choose(this, cancellation, new SavedPasswords.Callback() {
      // A callback counts only if it belongs to the latest uncancelled request on the same screen
      // while the activity is alive.
      private boolean current() { return savedPasswordRequest == cancellation && !cancellation.isCanceled() && loginVersion == screenVersion && !isFinishing() && !isDestroyed(); }
      // Callbacks are moved to the UI thread before any check or view change.
      @Override public void selected(GetCredentialResponse response) { runOnUiThread(() -> { if (!current()) return; savedPasswordRequest = null; choosePassword.setEnabled(true); fillSavedPassword(response, email, password); }); }
      @Override public void failed(String message) { runOnUiThread(() -> { if (!current()) return; savedPasswordRequest = null; choosePassword.setEnabled(true); status.setText(message); }); }
    });
  }
  /**
   * The field is cleared before cancel(), so a callback that arrives during the cancellation
   * already fails the current() check.
   */
  private void cancelSavedPasswordRequest() {
    CancellationSignal pending = savedPasswordRequest; savedPasswordRequest = null;
    if (pending != null) pending.cancel();
  }
  /**
   * vehicle is reset before page(), so the list has no stop button. The logout DELETE captures the
   * token before login() clears it, but login() bumps the screen version, so its response and any
   * error are dropped.
   */
  private void vehicles() {
    vehicle = 0; page("Mis vehículos"); button("Cerrar sesión", () -> { request("DELETE", "/comercial/sesion", null, response -> {}, null); login(); }); button("Actualizar", this::vehicles); status.setText("Consultando unidades asignadas…");
    // Rows with an id of 0 or less get no button. The display name defaults to "Vehículo <id>",
    // and each button captures its own id and label.
    request("GET", "/comercial/mis-vehiculos", null, response -> { JSONArray rows = new JSONArray(response); status.setText(rows.length() == 0 ? "No tienes vehículos asignados." : "Elige una unidad."); for (int index = 0; index < rows.length(); index++) { JSONObject vehicle = rows.getJSONObject(index); int id = vehicle.getInt("id_vehiculo"); if (id > 0) { String label = vehicle.optString("nombre", "Vehículo " + id); button(label + " · " + vehicle.optString("modelo"), () -> controls(id, label)); } } }, null);
  }
  /**
   * Builds the control panel. The manual button also serves as arm: activate() disables it while
   * connecting and onOpen enables it again.
   */
  private void controls(int id, String label) {
    // Each mode button goes through startMode, which tears down the current session and reconnects
    // in the new mode.
    vehicle = id; page(label); LinearLayout mode = card("Modo de control"); LinearLayout navigation = new LinearLayout(this); mode.addView(navigation, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); button(navigation, "Mis vehículos", () -> { disconnect(); vehicles(); }); arm = button(navigation, "Manual · Joysticks", () -> startMode("manual")); modeButtons.put("manual", arm); arm.setBackground(surface(Color.rgb(238, 242, 232), Color.rgb(203, 214, 198), 8)); mode.addView(label("Mantén el joystick para mover. Suelta para solicitar la detención.", 12, Color.rgb(88, 103, 91)), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); LinearLayout modes = new LinearLayout(this); mode.addView(modes, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); modeButtons.put("camera", button(modes, "Cámara", () -> startMode("camera"))); modeButtons.put("voice", button(modes, "Kiwi · Voz", () -> startMode("voice"))); modeButtons.put("tilt", button(modes, "Giroscopio", () -> startMode("tilt"))); inputHint = label("Elige un modo para activar el mando.", 13, Color.rgb(88, 103, 91)); mode.addView(inputHint, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Each tilt tool first sends a stop through assistMovement(0) and only then recalibrates or
    // changes the target; before tilt mode starts, tilt is null and the tools do nothing.
    tiltTools = new LinearLayout(this); mode.addView(tiltTools, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); button(tiltTools, "Calibrar", () -> { if (tilt != null) { assistMovement(0); tilt.calibrate(); } }); button(tiltTools, "Vehículo", () -> { if (tilt != null) { assistMovement(0); tilt.target(false); } }); button(tiltTools, "Pala", () -> { if (tilt != null) { assistMovement(0); tilt.target(true); } }); tiltTools.setVisibility(View.GONE);
    // The vehicle stick sends codes 2 and 3 for forward and back and 10 and 13 for turns; the
    // bucket stick sends 11, 12, 1 and 4. joystick() uses forward == 2 to pick the vehicle ids and
    // wording.
    status.setText("Mando desarmado."); text("Palancas · orden solicitada", 12); LinearLayout row = row(); joystick(row, "Vehículo", 2, 3, 10, 13); joystick(row, "Pala", 11, 12, 1, 4);
    // The camera card stays hidden until startInput runs in camera mode.
    cameraCard = card("Gestos · cámara"); cameraView = new FrameLayout(this); cameraCard.addView(cameraView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(260))); cameraCard.addView(label("Palma abierta: vehículo. Índice levantado: pala. Centra la mano antes de moverla. Sin mano o con dos manos: detención.", 13, Color.rgb(88, 103, 91)), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cameraCard.setVisibility(View.GONE);
    // The quick buttons start disabled; onOpen enables them only in manual mode. Both light
    // buttons send code 9, with pulses of 200 ms and 2000 ms.
    LinearLayout functions = card("Funciones · modo Manual"); LinearLayout functionRow = new LinearLayout(this); functions.addView(functionRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); quick(functionRow, "Silencio", 5, 0); quick(functionRow, "Velocidad", 6, 0); quick(functionRow, "Luces", 7, 0); LinearLayout lightRow = new LinearLayout(this); functions.addView(lightRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); quick(lightRow, "Encender", 9, 200); quick(lightRow, "Apagar", 9, 2000);
  }
  /**
   * Adds a horizontal row to content for side-by-side sticks.
   */
  private LinearLayout row() { LinearLayout row = new LinearLayout(this); content.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); return row; }
  /**
   * Adds a bay with a touch stick view, a caption and a legend. The view sends a code when the
   * stick is dragged past its dead zone and a stop when it is released.
   */
  private void joystick(LinearLayout parent, String title, int forward, int backward, int left, int right) {
    LinearLayout bay = new LinearLayout(this); bay.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); layout.setMargins(dp(3), dp(6), dp(3), dp(6)); bay.setBackground(surface(Color.rgb(255, 253, 246), Color.rgb(217, 216, 204), 12)); bay.setPadding(dp(5), dp(8), dp(5), dp(8)); parent.addView(bay, layout); TextView name = new TextView(this); name.setText(title); name.setTextColor(Color.rgb(31, 49, 40)); name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); name.setGravity(Gravity.CENTER); bay.addView(name, ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
    TextView caption = label("Sin orden de movimiento", 11, Color.rgb(88, 103, 91)); caption.setGravity(Gravity.CENTER); caption.setId(forward == 2 ? R.id.vehicle_stick_order : R.id.bucket_stick_order);
    bay.addView(new View(this) {
      // x and y are the knob position in -1..1, code is the last order this stick sent, and
      // visualCode is the order being displayed.
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private float x, y; private int code; private boolean touching; private int visualCode;
      {
        setContentDescription("Palanca de " + title + ". Mantén y arrastra para mover; suelta para detener.");
        setId(forward == 2 ? R.id.vehicle_stick : R.id.bucket_stick);
        // Registers a reset that recentres the stick without sending anything; disconnect() runs
        // it.
        stickResets.add(() -> { x = 0; y = 0; code = 0; touching = false; invalidate(); });
        // Any requested code outside this stick's four becomes 0 here, so an order for the other
        // stick shows as no order. The knob jumps to the ordered direction unless a manual drag is
        // in progress, so it does not fight the finger.
        stickDisplays.add(requested -> { visualCode = requested == forward || requested == backward || requested == left || requested == right ? requested : 0;
          if (!touching || !inputMode.equals("manual") || visualCode == 0) { x = visualCode == left ? -1 : visualCode == right ? 1 : 0; y = visualCode == forward ? -1 : visualCode == backward ? 1 : 0; }
          String description = visualCode == 0 ? "Sin orden de movimiento" : visualCode == forward
            ? (forward == 2 ? "Orden: avanza" : "Orden: agarra")
            : visualCode == backward ? (forward == 2 ? "Orden: retrocede" : "Orden: suelta")
            : visualCode == left ? "Orden: giro izquierdo" : "Orden: giro derecho";
          caption.setText(description);
          setContentDescription("Palanca de " + title + ". " + description + "."); invalidate(); });
      }
      @Override protected void onDraw(Canvas canvas) {
        // The ring fits the smaller half-dimension, minus a 12 dp margin.
        float center = getWidth() / 2f; float middle = getHeight() / 2f; float radius = Math.min(center, middle) - dp(12);
        paint.setColor(visualCode == 0 ? Color.rgb(180, 192, 173) : Color.rgb(242, 180, 65)); canvas.drawCircle(center, middle, radius, paint);
        paint.setColor(Color.rgb(232, 237, 226)); canvas.drawCircle(center, middle, radius - dp(2), paint); paint.setColor(Color.rgb(220, 229, 213)); canvas.drawCircle(center, middle, radius * .68f, paint); paint.setColor(Color.rgb(231, 237, 223)); canvas.drawCircle(center, middle, radius * .49f, paint); paint.setColor(Color.rgb(241, 244, 237)); canvas.drawCircle(center, middle, radius * .24f, paint);
        paint.setTextSize(dp(18)); paint.setTextAlign(Paint.Align.CENTER); paint.setColor(visualCode == forward ? Color.rgb(139, 91, 11) : Color.rgb(88, 103, 91)); canvas.drawText("↑", center, middle - radius + dp(24), paint); paint.setColor(visualCode == backward ? Color.rgb(139, 91, 11) : Color.rgb(88, 103, 91)); canvas.drawText("↓", center, middle + radius - dp(12), paint); paint.setColor(visualCode == left ? Color.rgb(139, 91, 11) : Color.rgb(88, 103, 91)); canvas.drawText("←", center - radius + dp(20), middle + dp(5), paint); paint.setColor(visualCode == right ? Color.rgb(139, 91, 11) : Color.rgb(88, 103, 91)); canvas.drawText("→", center + radius - dp(20), middle + dp(5), paint);
        // The knob can travel 55% of the radius from the centre.
        paint.setColor(Color.rgb(22, 44, 37)); float symbolX = center + x * radius * .55f; float symbolY = middle + y * radius * .55f; canvas.drawCircle(symbolX, symbolY, radius * .28f, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3)); paint.setColor(visualCode == 0 ? Color.rgb(109, 138, 107) : Color.rgb(242, 180, 65)); canvas.drawCircle(symbolX, symbolY, radius * .28f, paint); paint.setStyle(Paint.Style.FILL); }
      @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
          // A new press is refused unless armed, in manual mode and with no other control holding
          // the shared pointer; returning false leaves the touch to other views.
          if (!armed || !inputMode.equals("manual") || activePointer != -1) return false;
          // Stops the scroll view from taking over the drag.
          touching = true; code = 0; x = 0; y = 0; activePointer = event.getPointerId(0); getParent().requestDisallowInterceptTouchEvent(true); }
        if (!touching) return false;
        // Releasing, cancelling or being disarmed mid-drag frees the pointer and recentres the
        // knob; a stop is sent only if still armed.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || !armed) { touching = false; activePointer = -1; x = 0; y = 0; code = 0; main.removeCallbacks(heartbeat); if (armed) command(0, 0, false); invalidate(); return true; }
        // Normalises the offset by 40% of the view size and clamps it. On a 400 px wide view, a
        // touch at x = 300 gives (300 - 200) / 160 = 0.625.
        x = Math.max(-1, Math.min(1, (event.getX() - getWidth() / 2f) / (getWidth() * .4f))); y = Math.max(-1, Math.min(1, (event.getY() - getHeight() / 2f) / (getHeight() * .4f)));
        // Inside the 0.25 dead zone the result is 0; beyond it the larger axis wins, and ties go
        // vertical. With x = 0.625 and y = -0.3 the horizontal axis wins, which gives the right
        // code.
        int next = Math.max(Math.abs(x), Math.abs(y)) < .25f ? 0 : Math.abs(y) >= Math.abs(x) ? (y < 0 ? forward : backward) : (x < 0 ? left : right);
        // Sends only when the direction changes, as a held order so the heartbeat runs while the
        // finger stays down.
        if (code != next) { code = next; command(next, 0, true); } invalidate(); return true;
      }
    }, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(176)));
    bay.addView(caption, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    TextView legend = label(forward == 2 ? "↑ Avanza   ↓ Retrocede\n← → Gira" : "↑ Agarra   ↓ Suelta\n← → Gira", 11, Color.rgb(88, 103, 91)); legend.setGravity(Gravity.CENTER); legend.setPadding(0, 0, 0, dp(8)); bay.addView(legend, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
  /**
   * Hold-to-run button: a press claims the shared pointer and sends the code, and releasing that
   * pointer or a cancel frees it and sends a stop if still armed. Returning true keeps the gesture
   * on this button.
   */
  private void held(LinearLayout parent, String title, int code) { Button button = button(parent, title, null); button.setOnTouchListener((view, event) -> { int action = event.getActionMasked(); int pointer = event.getPointerId(event.getActionIndex()); if (action == MotionEvent.ACTION_DOWN && armed && activePointer == -1) { activePointer = pointer; activeButton = button; button.setPressed(true); command(code, 0, true); } else if (action == MotionEvent.ACTION_CANCEL || ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && pointer == activePointer && button.isPressed())) { if (activeButton == button) { activePointer = -1; activeButton = null; button.setPressed(false); if (armed) command(0, 0, false); } } return true; }); }
  /**
   * A tap sends the code with its pulse duration only while armed, in manual mode and with no held
   * control.
   */
  private void quick(LinearLayout parent, String title, int code, int duration) { Button button = button(parent, title, () -> { if (armed && inputMode.equals("manual") && activePointer == -1) command(code, duration, false); }); button.setEnabled(false); quickButtons.add(button); }
  /**
   * Does nothing while a socket exists. The token is Base64url-encoded without padding or wrapping
   * so it fits a subprotocol name.
   */
  private void activate() {
    if (socket != null) return;
    arm.setEnabled(false); status.setText("Conectando…");
    // The session token travels as a WebSocket subprotocol.
    String protocolToken = Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    Draft_6455 draft = new Draft_6455(Collections.emptyList(), Arrays.asList(new Protocol("iot-control"), new Protocol("token." + protocolToken)));
    // The path ends with the selected vehicle id.
    WebSocketClient client = new WebSocketClient(URI.create(API.replace("https:", "wss:") + "/ws/vehiculos/" + vehicle), draft) {
      // Library callbacks run off the main thread; each is posted back and ignored if disconnect()
      // has already replaced this client. On open, the mode's button is highlighted, quick buttons
      // are enabled only in manual mode, and the input source starts.
      public void onOpen(ServerHandshake handshake) { main.post(() -> { if (MainActivity.this.socket != this) return; connected = true; armed = true; arm.setEnabled(true); tiltTools.setVisibility(inputMode.equals("tilt") ? View.VISIBLE : View.GONE); for (Map.Entry<String, Button> item : modeButtons.entrySet()) item.getValue().setBackground(surface(item.getKey().equals(inputMode) ? Color.rgb(242, 180, 65) : Color.WHITE, Color.rgb(203, 214, 198), 8)); for (Button item : quickButtons) item.setEnabled(inputMode.equals("manual")); status.setText("Mando activo."); startInput(); }); }
      public void onMessage(String message) { main.post(() -> { if (MainActivity.this.socket == this) received(message); }); }
      // A close or error on the current socket disarms and explains why.
      public void onClose(int code, String reason, boolean remote) { main.post(() -> { if (MainActivity.this.socket == this) fail("Conexión cerrada. Reactiva el mando."); }); }
      public void onError(Exception error) { main.post(() -> { if (MainActivity.this.socket == this) fail("No se pudo conectar al mando."); }); }
    };
    // socket is assigned before connect(), so the identity checks in the callbacks hold from the
    // first event.
    client.addHeader("Origin", ORIGIN); client.addHeader("ngrok-skip-browser-warning", "1"); socket = client; client.connect();
    // Disarms if this same client has not opened within 6 s.
    main.postDelayed(() -> { if (socket == client && !connected) fail("Tiempo de conexión agotado."); }, 6000);
  }
  /**
   * Ignores any message whose type is not "respuesta".
   */
  private void received(String message) {
    try { JSONObject response = new JSONObject(message);
      if (!"respuesta".equals(response.optString("tipo"))) return;
      // The continuation and timeout for the id are removed before the freshness check, so an
      // outdated response drops its continuation instead of running it.
      int id = response.optInt("id"); Runnable continuation = accepted.remove(id); Runnable deadline = deadlines.remove(id); if (deadline != null) main.removeCallbacks(deadline); if (id != lastCommandId) return;
      // A rejected command disarms with the server's error text or a default.
      if (!response.optBoolean("ok")) { fail(response.optString("error", "La API rechazó el comando.")); return; }
      // A cancelled or empty payload clears the stick display, and disarms if a voice step was
      // waiting on it. A continuation runs when the payload is missing or reports received, sent
      // or confirmed outputs; otherwise the session is disarmed.
      JSONObject data = response.optJSONObject("datos"); if (data == null || data.optBoolean("cancelado")) { showRequestedMovement(0, 0); if (continuation != null) { fail("La API canceló la secuencia. Mando desarmado."); return; } } else { status.setText(data.optBoolean("orden_enviada") ? "Orden enviada. Sin confirmación física del dispositivo." : "Orden recibida sin confirmación del dispositivo."); } if (continuation != null) { if (data == null || data.optBoolean("recibida") || data.optBoolean("orden_enviada") || data.optBoolean("salidas_confirmadas")) continuation.run(); else { fail("La API no procesó el movimiento. Mando desarmado."); } }
    } catch (JSONException error) { fail("Respuesta del mando inválida."); }
  }
  /**
   * Code 9 carries its pulse length, and a held code 4 is marked to keep going. The heartbeat is
   * cancelled and the order sent with a deadline. The heartbeat restarts for held non-zero orders
   * or pulses over 300 ms, so the 200 ms pulse gets none and the 2000 ms one does.
   */
  private void command(int code, int duration, boolean stopWhenReleased) {
    JSONObject data = data("codigo", code, "intencion", ++intention); try { if (code == 9) data.put("pulso_ms", duration); if (code == 4 && stopWhenReleased) data.put("mantener", true); } catch (JSONException error) { throw new IllegalStateException(error); }
    main.removeCallbacks(heartbeat); send("entrada", data, true); pulseUntil = duration > 0 ? SystemClock.uptimeMillis() + duration : 0; if ((code != 0 && stopWhenReleased) || duration > 300) main.postDelayed(heartbeat, 300);
  }
  /**
   * Returns the message id, or 0 when no socket is open or the send throws. A deadline message
   * becomes lastCommandId, and its 4 s timer disarms only if it is still the latest and the
   * session is armed.
   */
  private int send(String action, JSONObject data, boolean deadline) {
    WebSocketClient current = socket; if (current == null || !current.isOpen()) return 0; int id = ++nextId; if (deadline) { lastCommandId = id; Runnable failed = () -> { deadlines.remove(id); if (id == lastCommandId && armed) fail("La API no respondió a la solicitud. Mando desarmado."); }; deadlines.put(id, failed); main.postDelayed(failed, 4000); }
    try { socket.send(data("id", id, "accion", action, "datos", data).toString()); } catch (RuntimeException error) { fail("Se perdió el canal de control."); return 0; }
    // Movement messages also update the stick display; the duration value clears it again after
    // that many ms for timed voice steps.
    if (action.equals("entrada")) showRequestedMovement(data.optInt("codigo"), data.optInt("duracion_ms")); return id;
  }

  /**
   * Each call cancels any pending clear. A timed clear is scheduled only for a positive duration
   * and a code that ControlRules.movement accepts.
   */
  private void showRequestedMovement(int code, int duration) {
    if (stickExpiry != null) { main.removeCallbacks(stickExpiry); stickExpiry = null; }
    for (IntConsumer update : stickDisplays) update.accept(code);
    if (duration > 0 && ControlRules.movement(code)) { Runnable expired = () -> {
      stickExpiry = null; for (IntConsumer update : stickDisplays) update.accept(0); };
      stickExpiry = expired; main.postDelayed(expired, duration); }
  }
  /**
   * Disarms first, then shows why.
   */
  private void fail(String message) { disconnect(); status.setText(message); }
  /**
   * Disarms and resets all shared control state: inputs, permission wait, sticks, held button,
   * pointer, heartbeat, timeouts and continuations. socket is cleared before close(), so the
   * resulting close callback fails its identity check and cannot report a second failure.
   */
  private void disconnect() {
    armed = false; connected = false; stopInputs(); pendingMode = null; permissionReady = false; showRequestedMovement(0, 0); for (Runnable reset : stickResets) reset.run(); if (activeButton != null) activeButton.setPressed(false); activeButton = null; pulseUntil = 0; activePointer = -1; main.removeCallbacks(heartbeat); for (Runnable pending : deadlines.values()) main.removeCallbacks(pending); deadlines.clear(); accepted.clear(); WebSocketClient previous = socket; socket = null; if (previous != null) previous.close(); if (arm != null) { arm.setEnabled(true); arm.setBackground(surface(Color.rgb(238, 242, 232), Color.rgb(203, 214, 198), 8)); } for (Button button : quickButtons) button.setEnabled(false); for (Button button : modeButtons.values()) button.setBackground(surface(Color.WHITE, Color.rgb(203, 214, 198), 8));
  }
  /**
   * Maps a message id to the step a voice sequence runs once the server confirms that message.
   */
  private final HashMap<Integer, Runnable> accepted = new HashMap<>();

  /**
   * Ignored while paused or with no vehicle. Any live session is stopped and torn down first, so
   * switching modes always reconnects. Camera and voice ask for their permission under request
   * code 41 and remember the mode and the screen.
   */
  private void startMode(String mode) {
    if (!resumed || vehicle <= 0) return; if (armed) command(0, 0, false); disconnect();
    String permission = mode.equals("camera") ? Manifest.permission.CAMERA : mode.equals("voice") ? Manifest.permission.RECORD_AUDIO : null;
    if (permission != null && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { pendingMode = mode; pendingScreen = screenVersion; requestPermissions(new String[]{permission}, 41); return; }
    inputMode = mode; activate();
  }
  /**
   * Only a result for request 41 that matches the current screen and vehicle is handled. A grant
   * is posted rather than acted on, because the window may not have its focus back yet.
   */
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == 41 && pendingMode != null && screenVersion == pendingScreen && vehicle > 0) {
      if (results.length != 0 && results[0] == PackageManager.PERMISSION_GRANTED) { permissionReady = true; main.post(this::resumePermission); }
      else { pendingMode = null; status.setText("Permiso rechazado. Puedes usar el modo manual."); }
    }
  }
  /**
   * Called after a grant, on resume and when focus returns, and proceeds only once all of them
   * hold. The pending mode is cleared before startMode so it runs once.
   */
  private void resumePermission() {
    if (!permissionReady || !resumed || !hasWindowFocus() || pendingScreen != screenVersion) return;
    String mode = pendingMode; pendingMode = null; permissionReady = false; if (mode != null) startMode(mode);
  }
  /**
   * The manual hint is the default. Camera, tilt and voice each create and start their source, and
   * their listeners drop movement once the session is disarmed or the mode has changed.
   */
  private void startInput() {
    if (!armed || !resumed) return; inputHint.setText("Manual · mantén las palancas para mover.");
    if (inputMode.equals("camera")) { cameraCard.setVisibility(View.VISIBLE); inputHint.setText("Iniciando cámara…"); camera = new GestureCamera(this, cameraView, new GestureCamera.Listener() { public void movement(int code, String text) { if (armed && inputMode.equals("camera")) { inputHint.setText(text); assistMovement(code); } } public void error(String message) { fail(message); } }); camera.start(); }
    else if (inputMode.equals("tilt")) { tilt = new TiltInput(this, main, new TiltInput.Listener() { public void movement(int code, String text) { if (armed && inputMode.equals("tilt")) { inputHint.setText(text); assistMovement(code); } } public void error(String message) { fail(message); } }); tilt.start(); }
    else if (inputMode.equals("voice")) { voice = new NativeVoice(this, main, new NativeVoice.Listener() { public void command(String phrase) { voiceCommand(phrase); } public void hint(String text) { if (!voiceBusy) inputHint.setText(text); } public void error(String message) { fail(message); } }); voice.start(); }
  }
  /**
   * Skips repeats of the same code. Non-zero codes are sent as held orders, and assistCode being
   * non-zero keeps the heartbeat alive.
   */
  private void assistMovement(int code) { if (!armed || code == assistCode) return; assistCode = code; command(code, 0, code != 0); }
  /**
   * Bumping voiceRun invalidates any plan request and step timer still in flight; each source is
   * closed and dropped.
   */
  private void stopInputs() {
    assistCode = 0; voiceRun++; voiceBusy = false; for (Runnable timer : voiceTimers) main.removeCallbacks(timer); voiceTimers.clear(); if (camera != null) { camera.close(); camera = null; } if (tilt != null) { tilt.close(); tilt = null; } if (voice != null) { voice.close(); voice = null; } if (cameraCard != null) cameraCard.setVisibility(View.GONE); if (tiltTools != null) tiltTools.setVisibility(View.GONE); if (inputHint != null) inputHint.setText("Mando desarmado.");
  }
  /**
   * A stop phrase is honoured even while a plan is running; other phrases are ignored until the
   * current one finishes, and phrases over 240 characters are refused.
   */
  private void voiceCommand(String phrase) {
    if (!armed || !inputMode.equals("voice")) return;
    if (ControlRules.Wake.isStop(phrase)) { command(0, 0, false); disconnect(); status.setText("Kiwi detenido. Sin confirmación física de detención."); return; }
    if (voiceBusy) return; if (phrase.length() > 240) { inputHint.setText("La orden es demasiado larga."); return; }
    voiceBusy = true; int run = ++voiceRun; inputHint.setText("Kiwi · interpretando la orden…");
    // The plan must have 1 to 8 steps, with integer values that each pass
    // ControlRules.validateStep, and a total of at most 30000 ms. Three steps of 2000 ms plus a
    // 500 ms pause total 7500 and pass. A throw here goes to failure(), whose callback frees
    // voiceBusy.
    request("POST", "/ia/plan", data("frase", phrase, "codigos_anteriores", lastVoiceCodes), response -> {
      if (!armed || !inputMode.equals("voice") || run != voiceRun) return;
      JSONArray steps = new JSONObject(response).getJSONArray("pasos"); if (steps.length() < 1 || steps.length() > 8) throw new IllegalArgumentException("La secuencia debe contener entre uno y ocho pasos.");
      JSONArray codes = new JSONArray(); int totalDuration = 0;
      for (int index = 0; index < steps.length(); index++) { JSONObject step = steps.getJSONObject(index); int code = integer(step, "codigo"); int duration = integer(step, "duracion_ms"); int pause = integer(step, "pausa_ms"); ControlRules.validateStep(code, duration, pause); totalDuration += duration + pause; codes.put(code); }
      if (totalDuration > 30000) throw new IllegalArgumentException("La secuencia supera 30 segundos.");
      lastVoiceCodes = codes; voiceStep(steps, 0, run);
    }, () -> { if (run == voiceRun) voiceBusy = false; });
  }
  /**
   * Accepts only a JSON integer, so 1.5 or "2" is rejected; a missing key throws JSONException
   * from get().
   */
  private int integer(JSONObject object, String name) throws JSONException { Object value = object.get(name); if (!(value instanceof Integer)) throw new IllegalArgumentException("El plan contiene un valor no entero."); return (Integer) value; }
  /**
   * A voice callback counts only while armed, in voice mode and in the run that started it.
   */
  private boolean voiceCurrent(int run) { return armed && inputMode.equals("voice") && run == voiceRun; }
  /**
   * The timer removes itself when it fires and is tracked so stopInputs can cancel it.
   */
  private void voiceLater(Runnable action, int delay, int run) {
    Runnable timer = new Runnable() { public void run() { voiceTimers.remove(this); if (voiceCurrent(run)) action.run(); } };
    voiceTimers.add(timer); main.postDelayed(timer, delay);
  }
  /**
   * Runs one step: send the move, wait for its confirmation, hold for the duration, send a stop,
   * wait for that confirmation, pause, then recurse. For a step of 1500 ms with a 500 ms pause,
   * the stop goes out 1500 ms after confirmation and the next step 500 ms after the stop is
   * confirmed.
   */
  private void voiceStep(JSONArray steps, int index, int run) {
    if (!voiceCurrent(run)) return; if (index == steps.length()) { voiceBusy = false; inputHint.setText("Secuencia enviada. Sin confirmación física. Di «Kiwi» y otra orden."); return; }
    try { JSONObject step = steps.getJSONObject(index); int code = step.getInt("codigo"); int duration = step.getInt("duracion_ms"); int pause = step.getInt("pausa_ms");
      inputHint.setText("Kiwi · paso " + (index + 1) + " de " + steps.length()); JSONObject order = data("codigo", code, "intencion", ++intention, "duracion_ms", duration);
      // The heartbeat starts now so it covers the move until its confirmation resets the window
      // and starts it again, since a late confirmation may come after it stopped.
      pulseUntil = SystemClock.uptimeMillis() + duration; main.removeCallbacks(heartbeat); main.postDelayed(heartbeat, 300);
      // A failed send ends the chain here.
      int move = send("entrada", order, true); if (move == 0) return;
      accepted.put(move, () -> { if (!voiceCurrent(run)) return; pulseUntil = SystemClock.uptimeMillis() + duration; main.removeCallbacks(heartbeat); main.postDelayed(heartbeat, 300); voiceLater(() -> { int stop = send("entrada", data("codigo", 0, "intencion", ++intention), true); main.removeCallbacks(heartbeat); pulseUntil = 0; if (stop != 0) accepted.put(stop, () -> voiceLater(() -> voiceStep(steps, index + 1, run), pause, run)); }, duration, run); });
    } catch (JSONException error) { fail("El plan de voz es inválido. Mando desarmado."); }
  }
  /**
   * Gates mode starts and permission resumes to the foreground.
   */
  private boolean resumed;
  @Override protected void onResume() { super.onResume(); resumed = true; resumePermission(); }
  /**
   * Leaving the screen disarms an open session.
   */
  @Override protected void onPause() { resumed = false; if (socket != null) { disconnect(); status.setText("Mando desarmado al salir de pantalla."); } super.onPause(); }
  /**
   * Regaining focus can finish a permission wait; losing it while armed disarms.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) resumePermission(); if (!hasFocus && armed) fail("Mando desarmado al perder el foco de la pantalla."); }
  /**
   * Any configuration change with an open socket disarms.
   */
  @Override public void onConfigurationChanged(Configuration configuration) { super.onConfigurationChanged(configuration); if (socket != null) fail("Cambió la orientación. Reactiva el modo de control."); }
  /**
   * On the control panel, back disarms and returns to the vehicle list instead of leaving.
   */
  @Override public void onBackPressed() { if (vehicle != 0) { disconnect(); vehicles(); return; } super.onBackPressed(); }
  /**
   * Cancels the credential request, disarms, and stops the network thread.
   */
  @Override protected void onDestroy() { cancelSavedPasswordRequest(); disconnect(); network.shutdownNow(); super.onDestroy(); }
}
