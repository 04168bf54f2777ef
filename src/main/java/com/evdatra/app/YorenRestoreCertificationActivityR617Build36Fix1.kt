/*
 * Runs a restore certification screen with two flows: creating a new encrypted backup, uploading
 * and certifying it on Google Drive, or listing existing Drive backups and certifying one the user
 * picks. Button handlers run on the main thread and check account readiness, a per-screen busy
 * flag and, when needed, Google sign-in with the drive.file scope. The token fetch, package build,
 * upload and engine certification run on one shared background thread. A process-wide flag allows
 * only one such operation at a time. Each outcome is written as a JSON evidence file that the user
 * can export through a document picker.
 */
package com.evdatra.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope

import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

import com.evdatra.app.YorenRestoreCertificationFieldPolicyR617Build36Fix2.PendingAction

/**
 * Builds its view tree in code, so the lateinit views exist only after render() has run in
 * onCreate.
 */
class YorenRestoreCertificationActivityR617Build36Fix1 : ComponentActivity() {
  /**
   * Per-screen guard against double taps. It is claimed with compareAndSet on the main thread
   * before sign-in or work starts, and every early return and completion path sets it back to
   * false.
   */
  private val busy = AtomicBoolean(false)
  /**
   * Read from the worker thread, so late results are dropped instead of touching a destroyed
   * screen.
   */
  private val activityDestroyedFix3 = AtomicBoolean(false)
  /**
   * True only while this instance holds the global operation flag. closeStoreIfSafeFix3 checks it
   * so the store is not closed under a running task.
   */
  private val activeFieldOperationFix3 = AtomicBoolean(false)
  /**
   * Records which flow a Google authorization result should resume. It is saved in the instance
   * state so the choice survives activity recreation.
   */
  @Volatile private var pendingAuthActionFix2: PendingAction = PendingAction.NONE
  /**
   * The Lazy handle is kept so closeStoreIfSafeFix3 can tell whether the store was ever opened.
   */
  private val storeLazyFix3 = lazy { OfflineBridgeStore(applicationContext) }
  private val store: OfflineBridgeStore by storeLazyFix3
  private val engine by lazy { YorenRestoreCertificationR617Build36(applicationContext, store) }
  private val packageBuilderFix2 by lazy { YorenBackupProviderPackageBuilderR617Build35(applicationContext, store) }
  /**
   * Creating this provider reads store.writableDatabase, so its first use also opens the database.
   */
  private val driveProviderFix2 by lazy { YorenGoogleDriveBackupProviderR617Build35(applicationContext, store.writableDatabase) }
  private lateinit var statusView: TextView
  private lateinit var passwordView: EditText
  private lateinit var createPasswordView: EditText
  private lateinit var createAndCertifyButton: Button
  private lateinit var candidatesRoot: LinearLayout
  private lateinit var certifyButton: Button
  private lateinit var exportButton: Button
  /**
   * In the create flow these are set from the worker thread, and elsewhere from the main thread.
   * fieldEvidence copies whatever they hold at that moment.
   */
  private var selectedRemoteId: String? = null
  private var selectedCandidate: JSONObject? = null
  /**
   * Volatile because persistEvidence writes these on the worker thread while the export button
   * reads them on the main thread.
   */
  @Volatile private var lastEvidence: JSONObject? = null
  @Volatile private var lastEvidenceFile: File? = null
  /**
   * Read from preferences on every access. A negative stored value is clamped, so -5 becomes 0.
   */
  private val accountId: Long get() = getSharedPreferences("lk24h_prefs", MODE_PRIVATE).getLong("retention_user_id", 0L).coerceAtLeast(0L)
  private val deviceId: String get() = CanonicalDeviceIdentity.getOrCreate(this)
  /**
   * Only touched from click handlers on the main thread, so it needs no thread-safe lazy init. The
   * options ask for the email and the drive.file scope.
   */
  private val driveClient by lazy(LazyThreadSafetyMode.NONE) {
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(Scope(DRIVE_FILE_SCOPE)).build(); GoogleSignIn.getClient(this, gso)
  }
  /**
   * Handles the Google sign-in result. The pending action is read once and reset to NONE before
   * dispatch, so a repeated result cannot replay it. Any action other than CREATE_AND_CERTIFY,
   * including NONE, goes to discovery.
   */
  private val authLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    val intent = result.data
    if (result.resultCode == RESULT_OK && intent != null) {
      // getResult throws ApiException on a failed sign-in. runCatching turns that into null, which
      // falls into the missing-scope branch.
      val account = runCatching { GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(ApiException::class.java) }.getOrNull()
      if (account != null && GoogleSignIn.hasPermissions(account, Scope(DRIVE_FILE_SCOPE))) {
        val action = pendingAuthActionFix2
        pendingAuthActionFix2 = PendingAction.NONE
        when (action) {
          // The password field does not save its text, so after recreation it may be empty. The
          // create flow resumes only if the lifecycle policy accepts the current length; otherwise
          // busy is released and the user is asked to retype.
          PendingAction.CREATE_AND_CERTIFY -> if (YorenRestoreCertificationLifecyclePolicyR617Build36Fix3.shouldResumeCreateAfterAuthorization(createPasswordView.text?.length ?: 0)) createAndCertifyWithAccountFix2(account) else { busy.set(false); showStatus("Google Drive đã được cấp quyền. Nhập lại mật khẩu backup rồi bấm tạo/chứng nhận.", true) }
          else -> discoverWithAccount(account)
        }
      }
      else { busy.set(false); pendingAuthActionFix2 = PendingAction.NONE; showStatus("Google Drive drive.file scope is required.", false) }
    } else { busy.set(false); pendingAuthActionFix2 = PendingAction.NONE; showStatus("Google Drive authorization cancelled.", false) }
  }
  /**
   * Returns quietly when no evidence exists or the picker is cancelled. Mode "wt" truncates the
   * chosen document, and a null stream is reported as a failure.
   */
  private val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
    val file = lastEvidenceFile ?: return@registerForActivityResult
    if (uri == null) return@registerForActivityResult
    // Copies the stored evidence bytes unchanged, and use closes both streams even when the copy
    // fails.
    runCatching { contentResolver.openOutputStream(uri, "wt")?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: error("build36_fix1_export_open_failed") }.onSuccess { showStatus("Evidence exported successfully.", true) }.onFailure { showStatus("Evidence export failed: ${it.message.orEmpty()}", false) }
  }
  /**
   * Resets the destroyed flag for this instance. It then restores the pending action, turning a
   * missing or unknown saved name into NONE because valueOf throws and getOrDefault catches it.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activityDestroyedFix3.set(false)
    pendingAuthActionFix2 = runCatching { PendingAction.valueOf(savedInstanceState?.getString(STATE_PENDING_AUTH_ACTION_FIX3) ?: PendingAction.NONE.name) }.getOrDefault(PendingAction.NONE)
    Lk24hNativeDesignSystemB44.applyWindow(this)
    // render must come first, since refreshLocalStatus writes to statusView.
    render(); refreshLocalStatus()
  }
  /**
   * Stores the pending action by enum name, which onCreate reads back with valueOf.
   */
  override fun onSaveInstanceState(outState: Bundle) { outState.putString(STATE_PENDING_AUTH_ACTION_FIX3, pendingAuthActionFix2.name); super.onSaveInstanceState(outState) }
  /**
   * The destroyed flag is set before the close attempt. If an operation is still active, the store
   * stays open and finishFieldOperationFix3 closes it later from the worker thread.
   */
  override fun onDestroy() { activityDestroyedFix3.set(true); closeStoreIfSafeFix3(); super.onDestroy() }
  /**
   * Assigns every lateinit view used elsewhere. The certify and export buttons start hidden and
   * disabled until a candidate is chosen or evidence exists.
   */
  private fun render() {
    val scroll = ScrollView(this); val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(20), dp(18), dp(40)) }; scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    fun title(s: String, size: Float) = TextView(this).apply { text = s; textSize = size; setTypeface(typeface, Typeface.BOLD) }
    fun body(s: String) = TextView(this).apply { text = s; textSize = 14F; setPadding(0, dp(6), 0, dp(14)) }
    root.addView(title("Chứng nhận khôi phục", 27F)); root.addView(body("BUILD36 FIX3 · FIX2 self-contained flow + lifecycle-safe single-flight execution; restore vẫn chạy clean sandbox và không ghi business data lên server.")); statusView = body("Đang kiểm tra trạng thái…"); root.addView(statusView)
    root.addView(Button(this).apply { text = "Làm mới trạng thái chứng nhận"; setOnClickListener { refreshLocalStatus() } })

    root.addView(title("Tạo backup mới & chứng nhận", 18F))
    // Saving is turned off so the framework does not put the password back after recreation.
    createPasswordView = EditText(this).apply { hint = "Mật khẩu backup mới (10–256 ký tự)"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; isSaveEnabled = false }
    root.addView(createPasswordView)
    createAndCertifyButton = Button(this).apply { text = "Tạo backup Drive + chứng nhận ngay"; setOnClickListener { beginCreateAndCertificationFix2() } }
    root.addView(createAndCertifyButton)

    root.addView(title("Hoặc dùng backup Drive đã có", 18F))
    root.addView(Button(this).apply { text = "Tìm backup trên Google Drive"; setOnClickListener { beginDiscovery() } })
    candidatesRoot = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; root.addView(candidatesRoot)
    passwordView = EditText(this).apply { hint = "Mật khẩu backup (10–256 ký tự)"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; visibility = View.GONE; isSaveEnabled = false }
    root.addView(passwordView)
    certifyButton = Button(this).apply { text = "Chạy chứng nhận restore"; isEnabled = false; visibility = View.GONE; setOnClickListener { beginCertification() } }; root.addView(certifyButton)
    // Opens the document picker with the evidence file name as the suggested title. It does
    // nothing when no evidence file exists yet.
    exportButton = Button(this).apply { text = "Xuất evidence JSON"; isEnabled = false; visibility = View.GONE; setOnClickListener { lastEvidenceFile?.let { exportLauncher.launch(it.name) } } }; root.addView(exportButton)
    // Passes the web archive page as the intent data to MainActivity.
    root.addView(Button(this).apply { text = "Quản lý dữ liệu trên Web"; setOnClickListener { startActivity(Intent(this@YorenRestoreCertificationActivityR617Build36Fix1, MainActivity::class.java).setData(Uri.parse("$BASE_URL/device_archive.php"))) } })
    setContentView(scroll)
  }
  /**
   * Checks run in order: account readiness, then the global flag. No engine reads happen while
   * another certification runs in the process.
   */
  private fun refreshLocalStatus() {
    if (!YorenRestoreCertificationFieldPolicyR617Build36Fix1.accountReady(accountId)) { showStatus("Cần đăng nhập tài khoản Yoren trước khi chứng nhận restore.", false); return }
    if (GLOBAL_FIELD_OPERATION_RUNNING_FIX3.get()) { showStatus("Một tác vụ backup/restore certification đang chạy trong tiến trình. Không khởi chạy tác vụ thứ hai.", true); return }
    // A missing receipt count shows as 0. When latestCertification returns null, optString is
    // never called, so the not-yet-passed message is shown.
    runCatching { engine.capabilities(accountId, deviceId) }.onSuccess { caps ->
      val receipts = caps.optInt("verified_restore_pass_receipts", 0)
      val latest = engine.latestCertification(accountId, deviceId)
      // A stored pass is written again as fresh evidence on each refresh, which also reveals the
      // export button.
      if (latest?.optString("verification_state") == "VERIFIED_RESTORE_PASS") { val ev = fieldEvidence(true, "BUILD36_VERIFIED_RESTORE_PASS", latest, null); persistEvidence(ev); showStatus("VERIFIED_RESTORE_PASS đã tồn tại trên thiết bị này. Online closure gate đủ điều kiện.", true) }
      else showStatus("Chưa có VERIFIED_RESTORE_PASS trên thiết bị này. Existing receipts: $receipts", true)
    }.onFailure { showStatus("Không đọc được restore state: ${it.message.orEmpty()}", false) }
  }
  /**
   * Readiness is computed on the main thread by adding the Build34 dataset check on top of the
   * Build29 device readiness. Any exception becomes ready=false with a
   * BUILD36_FIX2_READINESS_FAILED code.
   */
  private fun beginCreateAndCertificationFix2() {
    if (!YorenRestoreCertificationFieldPolicyR617Build36Fix2.accountReady(accountId)) { showStatus("Cần đăng nhập trước.", false); return }
    val passwordLength = createPasswordView.text?.length ?: 0
    val readiness = runCatching {
      YorenDatasetGenerationR617Build34.augmentReadiness(this, store.writableDatabase, accountId, deviceId, YorenDeviceBackupRestoreR617Build29.readiness(this, store.writableDatabase, accountId, deviceId))
    }.getOrElse { JSONObject().put("ready", false).put("code", "BUILD36_FIX2_READINESS_FAILED").put("error", it.message.orEmpty()) }
    // The message shows the readiness code when not ready; otherwise it blames the password. For
    // example, ready=true with a 6-character password yields "backup_password_10_256_required".
    if (!YorenRestoreCertificationFieldPolicyR617Build36Fix2.canCreateAndCertify(accountId, readiness.optBoolean("ready"), passwordLength)) { showStatus("Chưa thể tạo backup để chứng nhận: ${if (!readiness.optBoolean("ready")) readiness.optString("code", "VERIFIED_DEVICE_DATA_NOT_READY") else "backup_password_10_256_required"}", false); return }
    if (!busy.compareAndSet(false, true)) return
    // Set before the scope check, so a resumed authorization result continues the create flow.
    pendingAuthActionFix2 = PendingAction.CREATE_AND_CERTIFY
    val account = GoogleSignIn.getLastSignedInAccount(this)
    // An account that already holds the scope skips the sign-in screen. If launching sign-in
    // throws, busy and the pending action are reset.
    if (account?.let { GoogleSignIn.hasPermissions(it, Scope(DRIVE_FILE_SCOPE)) } == true) createAndCertifyWithAccountFix2(account)
    else { showStatus("Đang xin quyền Google Drive drive.file cho backup certification…", true); runCatching { authLauncher.launch(driveClient.signInIntent) }.onFailure { busy.set(false); pendingAuthActionFix2 = PendingAction.NONE; showStatus("Không mở được Google authorization: ${it.message.orEmpty()}", false) } }
  }

  /**
   * Called directly or after authorization. It rechecks the password length because the field may
   * have changed while sign-in was open.
   */
  private fun createAndCertifyWithAccountFix2(account: GoogleSignInAccount) {
    val text = createPasswordView.text?.toString().orEmpty()
    if (!YorenRestoreCertificationFieldPolicyR617Build36Fix2.validBackupPasswordLength(text.length)) { busy.set(false); pendingAuthActionFix2 = PendingAction.NONE; showStatus("Mật khẩu backup phải dài 10–256 ký tự.", false); return }
    if (!acquireFieldOperationFix3()) { busy.set(false); pendingAuthActionFix2 = PendingAction.NONE; showStatus("Đã có một tác vụ certification khác đang chạy. Hãy đợi và làm mới trạng thái.", false); return }
    // Two separate char copies exist because the package builder and the engine each take one, and
    // both are zero-filled after the work. The field is cleared at once so the text does not stay
    // on screen.
    val buildPassword = text.toCharArray(); val restorePassword = text.toCharArray(); createPasswordView.setText(""); showStatus("Đang tạo verified backup BUILD35, upload Drive, remote-verify và restore clean sandbox…", true)
    // Everything inside runs on the shared certification thread, which keeps the blocking token
    // and network calls off the main thread.
    FIELD_EXECUTOR_FIX3.execute {
      val outcome = runCatching {
        val androidAccount = account.account ?: error("build36_fix2_google_account_missing")
        val email = account.email ?: androidAccount.name
        // GoogleAuthUtil.getToken blocks and must not run on the main thread, which is why it runs
        // inside the executor.
        val token = GoogleAuthUtil.getToken(applicationContext, androidAccount, "oauth2:$DRIVE_FILE_SCOPE")
        require(token.isNotBlank()) { "build36_fix2_access_token_missing" }
        val backupPackage = packageBuilderFix2.build(accountId, deviceId, buildPassword)
        // The finally deletes the local encrypted package whether upload or certification succeeds
        // or throws.
        try {
          val upload = driveProviderFix2.upload(backupPackage, email, token)
          // Certification only starts when the provider reports a verified remote object with a
          // valid id. Otherwise check throws, and the failure branch records the error.
          check(upload.optString("verification_state") == "REMOTE_OBJECT_VERIFIED") { "build36_fix2_remote_object_not_verified" }
          val remoteId = upload.optString("remote_object_id")
          check(YorenRestoreCertificationFieldPolicyR617Build36Fix2.validRemoteObjectId(remoteId)) { "build36_fix2_remote_object_id_invalid" }
          val certification = engine.certifyGoogleDrive(remoteId, accountId, deviceId, email, token, restorePassword)
          JSONObject().put("upload", upload).put("certification", certification)
        } finally { runCatching { backupPackage.encryptedFile.delete() } }
      }
      // Runs after runCatching, so both copies are wiped on success and on failure.
      buildPassword.fill('\u0000'); restorePassword.fill('\u0000')
      // Ensures finishFieldOperationFix3 runs exactly once. The normal path calls it before
      // posting to the UI, and the finally covers any throw that happens before that point.
      var operationFinished = false
      try {
        val (message, ok) = try {
          outcome.fold({ result ->
            val upload = result.optJSONObject("upload") ?: JSONObject(); val certification = result.optJSONObject("certification") ?: JSONObject()
            // Records the uploaded object as the selection before fieldEvidence reads it, so the
            // evidence names the new backup. A missing size is stored as -1.
            selectedRemoteId = upload.optString("remote_object_id").takeIf(String::isNotBlank); selectedCandidate = JSONObject().put("remote_object_id", upload.optString("remote_object_id")).put("name", upload.optString("remote_name")).put("size_bytes", upload.optLong("remote_size", -1)).put("encrypted_sha256", upload.optString("encrypted_sha256")).put("manifest_sha256", upload.optString("manifest_sha256")).put("backup_set_id", upload.optString("backup_set_id")).put("created_by_build36_fix2", true)
            // Missing fields count against a pass: clean_sandbox_verified defaults to false and
            // live_business_data_mutated defaults to true.
            val certificationPass = YorenRestoreCertificationFieldPolicyR617Build36Fix2.isCertificationPass(certification.optString("verification_state"), certification.optBoolean("clean_sandbox_verified", false), certification.optBoolean("live_business_data_mutated", true))
            val evidence = fieldEvidence(certificationPass, if (certificationPass) "BUILD36_VERIFIED_RESTORE_PASS" else "BUILD36_RESTORE_NOT_CERTIFIED", certification, null).put("field_fix_release", RELEASE_FIX3).put("build35_upload", upload).put("self_contained_create_and_certify", true).put("lifecycle_hardened", true)
            persistEvidence(evidence)
            if (certificationPass) "BUILD36_VERIFIED_RESTORE_PASS · backup mới đã remote-verify và clean-sandbox restore PASS." to true else "Backup đã tạo nhưng restore chưa đạt certification gate." to false
          }, { err -> val evidence = fieldEvidence(false, "BUILD36_FIX3_CREATE_OR_RESTORE_FAILED", null, err.message ?: "create_or_restore_failed").put("field_fix_release", RELEASE_FIX3).put("self_contained_create_and_certify", true).put("lifecycle_hardened", true); persistEvidence(evidence); "Backup/restore certification FAILED: ${err.message.orEmpty()}" to false })
        } catch (error: Throwable) {
          // Reached when persistEvidence or evidence building throws inside fold. The second write
          // is wrapped so it cannot escape a second time.
          val evidence = fieldEvidence(false, "BUILD36_FIX3_EVIDENCE_PERSIST_FAILED", null, error.message ?: "evidence_persist_failed").put("field_fix_release", RELEASE_FIX3).put("lifecycle_hardened", true)
          runCatching { persistEvidence(evidence) }
          "Certification evidence handling FAILED: ${error.message.orEmpty()}" to false
        }
        // The global flag is released before the UI post, so another screen can start even if this
        // one was destroyed.
        operationFinished = true
        finishFieldOperationFix3()
        // busy and the pending action are reset on the main thread, and only while the activity is
        // alive.
        postUiIfAliveFix3 { busy.set(false); pendingAuthActionFix2 = PendingAction.NONE; showStatus(message, ok) }
      } finally { if (!operationFinished) finishFieldOperationFix3() }
    }
  }
  /**
   * Clears any earlier candidate list and selection, and hides the password and certify controls,
   * before searching again.
   */
  private fun beginDiscovery() {
    if (!YorenRestoreCertificationFieldPolicyR617Build36Fix1.accountReady(accountId)) { showStatus("Cần đăng nhập trước.", false); return }
    if (!busy.compareAndSet(false, true)) return
    candidatesRoot.removeAllViews(); selectedRemoteId = null; selectedCandidate = null; certifyButton.isEnabled = false; passwordView.visibility = View.GONE; certifyButton.visibility = View.GONE
    val account = GoogleSignIn.getLastSignedInAccount(this)
    // DISCOVER is recorded only when sign-in is needed, because the direct path calls
    // discoverWithAccount itself.
    if (account?.let { GoogleSignIn.hasPermissions(it, Scope(DRIVE_FILE_SCOPE)) } == true) discoverWithAccount(account)
    else { pendingAuthActionFix2 = PendingAction.DISCOVER; showStatus("Đang xin quyền Google Drive drive.file…", true); runCatching { authLauncher.launch(driveClient.signInIntent) }.onFailure { busy.set(false); pendingAuthActionFix2 = PendingAction.NONE; showStatus("Không mở được Google authorization: ${it.message.orEmpty()}", false) } }
  }
  /**
   * Takes the global operation slot. If that fails, it releases busy and reports the conflict
   * without touching Drive.
   */
  private fun discoverWithAccount(account: GoogleSignInAccount) {
    if (!acquireFieldOperationFix3()) { busy.set(false); showStatus("Đã có một tác vụ certification khác đang chạy. Hãy đợi và làm mới trạng thái.", false); return }
    showStatus("Đang tìm BUILD35 backup trên Google Drive…", true)
    FIELD_EXECUTOR_FIX3.execute {
      // Token fetch and listing both run inside runCatching, so a missing account, blank token or
      // network error becomes the failure message.
      val result = runCatching { val androidAccount = account.account ?: error("build36_fix1_google_account_missing"); val token = GoogleAuthUtil.getToken(applicationContext, androidAccount, "oauth2:$DRIVE_FILE_SCOPE"); require(token.isNotBlank()) { "build36_fix1_access_token_missing" }; val email = account.email ?: androidAccount.name; engine.listGoogleDriveCandidates(email, token) }
      // Runs unconditionally after runCatching, which already caught any throw from the work.
      finishFieldOperationFix3()
      postUiIfAliveFix3 {
        busy.set(false)
        result.onSuccess(::renderCandidates).onFailure { showStatus("Drive discovery failed: ${it.message.orEmpty()}", false) }
      }
    }
  }
  /**
   * The status count uses the raw array length, while buttons are made only for object entries
   * with a valid id. For example, 3 items with one bad id show "3" but 2 buttons.
   */
  private fun renderCandidates(items: JSONArray) {
    candidatesRoot.removeAllViews()
    if (items.length() == 0) { showStatus("Không tìm thấy BUILD35 backup phù hợp trong drive.file scope.", false); return }
    showStatus("Tìm thấy ${items.length()} backup. Chọn một bản để chứng nhận.", true)
    for (i in 0 until items.length()) {
      val item = items.optJSONObject(i) ?: continue
      val id = item.optString("remote_object_id")
      if (!YorenRestoreCertificationFieldPolicyR617Build36Fix1.validRemoteObjectId(id)) continue
      // The label is the name plus a formatted size when size_bytes is 0 or more. A click stores
      // the id and item and reveals the password field and certify button.
      candidatesRoot.addView(Button(this).apply { text = buildString { append(item.optString("name", "Yoren backup")); val size = item.optLong("size_bytes", -1L); if (size >= 0) append(" · ").append(formatBytes(size)) }; setOnClickListener { selectedRemoteId = id; selectedCandidate = item; passwordView.visibility = View.VISIBLE; certifyButton.visibility = View.VISIBLE; certifyButton.isEnabled = true; showStatus("Đã chọn ${item.optString("name", id)}. Nhập mật khẩu backup rồi chạy certification.", true) } })
    }
  }
  /**
   * Returns silently when nothing is selected. The password length is checked before busy is
   * claimed, so a rejected password leaves the screen free.
   */
  private fun beginCertification() {
    val remoteId = selectedRemoteId ?: return
    val text = passwordView.text?.toString().orEmpty()
    if (!YorenRestoreCertificationFieldPolicyR617Build36Fix1.validBackupPasswordLength(text.length)) { showStatus("Mật khẩu backup phải dài 10–256 ký tự.", false); return }
    if (!busy.compareAndSet(false, true)) return
    certifyButton.isEnabled = false
    // The last signed-in account is checked again because sign-in may have lapsed since discovery.
    // Both failure branches release busy.
    val account = GoogleSignIn.getLastSignedInAccount(this) ?: run { busy.set(false); showStatus("Google Drive authorization đã hết hiệu lực. Hãy tìm backup lại.", false); return }
    if (!GoogleSignIn.hasPermissions(account, Scope(DRIVE_FILE_SCOPE))) { busy.set(false); showStatus("Google Drive authorization đã hết hiệu lực. Hãy tìm backup lại.", false); return }
    if (!acquireFieldOperationFix3()) { busy.set(false); certifyButton.isEnabled = true; showStatus("Đã có một tác vụ certification khác đang chạy. Hãy đợi và làm mới trạng thái.", false); return }
    // The single char copy is zero-filled on the worker thread once the engine call returns.
    val password = text.toCharArray(); passwordView.setText(""); showStatus("Đang restore vào clean sandbox và verify count/hash/relation/generation/media…", true)
    FIELD_EXECUTOR_FIX3.execute {
      val result = runCatching { val androidAccount = account.account ?: error("build36_fix1_google_account_missing"); val token = GoogleAuthUtil.getToken(applicationContext, androidAccount, "oauth2:$DRIVE_FILE_SCOPE"); require(token.isNotBlank()) { "build36_fix1_access_token_missing" }; engine.certifyGoogleDrive(remoteId, accountId, deviceId, account.email ?: androidAccount.name, token, password) }
      password.fill('\u0000')
      var operationFinished = false
      try {
        val (message, ok) = try {
          result.fold({ cert ->
            val pass = cert.optString("verification_state") == "VERIFIED_RESTORE_PASS" && cert.optBoolean("clean_sandbox_verified", false) && !cert.optBoolean("live_business_data_mutated", true)
            persistEvidence(fieldEvidence(pass, if (pass) "BUILD36_VERIFIED_RESTORE_PASS" else "BUILD36_RESTORE_NOT_CERTIFIED", cert, null).put("field_fix_release", RELEASE_FIX3).put("lifecycle_hardened", true))
            if (pass) "BUILD36_VERIFIED_RESTORE_PASS · Online branch closure gate đã đạt." to true else "Restore hoàn tất nhưng chưa đạt certification gate." to false
          }, { err -> persistEvidence(fieldEvidence(false, "BUILD36_FIX3_RESTORE_FAILED", null, err.message ?: "restore_failed").put("field_fix_release", RELEASE_FIX3).put("lifecycle_hardened", true)); "Restore certification FAILED: ${err.message.orEmpty()}" to false })
        } catch (error: Throwable) {
          val evidence = fieldEvidence(false, "BUILD36_FIX3_EVIDENCE_PERSIST_FAILED", null, error.message ?: "evidence_persist_failed").put("field_fix_release", RELEASE_FIX3).put("lifecycle_hardened", true)
          runCatching { persistEvidence(evidence) }
          "Certification evidence handling FAILED: ${error.message.orEmpty()}" to false
        }
        operationFinished = true
        finishFieldOperationFix3()
        // Re-enables certify so the user can retry with another password.
        postUiIfAliveFix3 { busy.set(false); certifyButton.isEnabled = true; showStatus(message, ok) }
      } finally { if (!operationFinished) finishFieldOperationFix3() }
    }
  }
  /**
   * Builds a snapshot whose keys are always present: absent values are written as JSONObject.NULL.
   * accountId and deviceId are read fresh, and created_at is the current instant in ISO-8601 UTC.
   */
  private fun fieldEvidence(ok: Boolean, code: String, data: JSONObject?, error: String?) = JSONObject().put("ok", ok).put("code", code).put("release", RELEASE_FIX3).put("activity_route_release", ACTIVITY_RELEASE).put("field_parent_fix_release", "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_FIX2_SELF_CONTAINED_BACKUP_RESTORE_CERTIFICATION").put("parent_release", "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_RESTORE_CERTIFICATION_ONLINE_FINAL_CLOSURE").put("account_id", accountId).put("target_device_id", deviceId).put("selected_remote_object_id", selectedRemoteId ?: JSONObject.NULL).put("selected_candidate", selectedCandidate ?: JSONObject.NULL).put("data", data ?: JSONObject.NULL).put("error", error ?: JSONObject.NULL).put("clean_sandbox_required", true).put("server_mutation", false).put("device_to_server_pos_auto_sync", false).put("created_at", Instant.now().toString())
  // Writes evidence under the app files dir and rejects names that resolve outside it.
  private fun persistEvidence(evidence: JSONObject) { lastEvidence = evidence; val cert = evidence.optJSONObject("data")?.optString("certification_id").orEmpty(); val filename = YorenRestoreCertificationFieldPolicyR617Build36Fix1.safeEvidenceFileName(cert) ?: "build36_restore_attempt_${System.currentTimeMillis()}.json"; val directory = File(filesDir, "build36_restore_certification_evidence").canonicalFile; directory.mkdirs(); val file = File(directory, filename).canonicalFile; require(file.parentFile?.canonicalFile == directory) { "build36_fix1_evidence_path_escape" }; file.writeText(evidence.toString(2), Charsets.UTF_8); lastEvidenceFile = file; postUiIfAliveFix3 { exportButton.visibility = View.VISIBLE; exportButton.isEnabled = true } }
  /**
   * The policy is checked against a plain read of the flag, and the slot is then claimed with
   * compareAndSet. If two callers both pass the read, only one wins. Callers run on the main
   * thread, so setting the window flag there is allowed.
   */
  private fun acquireFieldOperationFix3(): Boolean {
    if (!YorenRestoreCertificationLifecyclePolicyR617Build36Fix3.canStartGlobalOperation(GLOBAL_FIELD_OPERATION_RUNNING_FIX3.get(), YorenRestoreCertificationFieldPolicyR617Build36Fix1.accountReady(accountId))) return false
    if (!GLOBAL_FIELD_OPERATION_RUNNING_FIX3.compareAndSet(false, true)) return false
    activeFieldOperationFix3.set(true)
    if (YorenRestoreCertificationLifecyclePolicyR617Build36Fix3.shouldPostUi(activityDestroyedFix3.get())) runCatching { window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    return true
  }
  /**
   * Called from the worker thread. If the activity was destroyed mid-operation, the store is
   * closed here, since onDestroy skipped it; otherwise keep-screen-on is cleared on the UI thread.
   */
  private fun finishFieldOperationFix3() {
    activeFieldOperationFix3.set(false)
    GLOBAL_FIELD_OPERATION_RUNNING_FIX3.set(false)
    if (activityDestroyedFix3.get()) closeStoreIfSafeFix3()
    else postUiIfAliveFix3 { runCatching { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } }
  }
  /**
   * The isInitialized check keeps a never-used store from being created only to be closed.
   */
  private fun closeStoreIfSafeFix3() { if (YorenRestoreCertificationLifecyclePolicyR617Build36Fix3.shouldCloseStore(activityDestroyedFix3.get(), activeFieldOperationFix3.get()) && storeLazyFix3.isInitialized()) runCatching { store.close() } }
  /**
   * The destroyed flag is checked before posting and again when the action runs, because the
   * activity can be destroyed while the action waits in the queue.
   */
  private fun postUiIfAliveFix3(action: () -> Unit) { if (!YorenRestoreCertificationLifecyclePolicyR617Build36Fix3.shouldPostUi(activityDestroyedFix3.get())) return; runOnUiThread { if (YorenRestoreCertificationLifecyclePolicyR617Build36Fix3.shouldPostUi(activityDestroyedFix3.get())) action() } }
  /**
   * Failures are shown in bold. Must run on the main thread.
   */
  private fun showStatus(message: String, neutralOrOk: Boolean) { statusView.text = message; statusView.setTypeface(null, if (neutralOrOk) Typeface.NORMAL else Typeface.BOLD) }
  /**
   * Truncates toward zero. For example, 18 dp at density 2.75 gives 49.5, which becomes 49 px.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
  /**
   * Uses binary thresholds and US decimals: 1,572,864 gives "1.5 MB", 1023 gives "1023 B".
   */
  private fun formatBytes(v: Long) = when { v >= 1L shl 30 -> String.format(Locale.US, "%.1f GB", v / 1_073_741_824.0); v >= 1L shl 20 -> String.format(Locale.US, "%.1f MB", v / 1_048_576.0); v >= 1L shl 10 -> String.format(Locale.US, "%.1f KB", v / 1024.0); else -> "$v B" }
  companion object {
    /**
     * Bundle key for the pending authorization action.
     */
    private const val STATE_PENDING_AUTH_ACTION_FIX3 = "build36_fix3_pending_auth_action"
    private const val DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file"
    private const val RELEASE_FIX3 = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_FIX3_DEVICE_CERTIFICATION_LIFECYCLE_HARDENING"
    private const val ACTIVITY_RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_FIX1_DEVICE_RESTORE_CERTIFICATION_HARNESS"
    /**
     * A single thread serializes all certification work in the process. As a daemon thread it does
     * not keep the JVM alive.
     */
    private val FIELD_EXECUTOR_FIX3 = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "yoren-build36-certification").apply { isDaemon = true } }
    // Process-wide guard so only one backup/restore certification runs at a time.
    private val GLOBAL_FIELD_OPERATION_RUNNING_FIX3 = AtomicBoolean(false)
  }
}
