/*
 * The version screen: BuildConfig's version, the update server (the server URL the user set) and
 * the AppUpdateManager state with the action each state offers: check, download with progress,
 * cancel, install (or grant the install permission first), skip a version. UpdateDialog is the
 * dialog a found update opens over any screen.
 */
package org.miritix.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.miritix.BuildConfig
import org.miritix.service.CastServiceState
import org.miritix.update.AppUpdatePolicy
import org.miritix.update.InstallLaunchResult
import org.miritix.update.UpdateState

/**
 * Renders two cards: the installed version with the server URL, and a block chosen by the current
 * UpdateState. Each button only calls into s.updateManager. The manager then emits a new state,
 * and collectAsState recomposes the `when` into the matching block. Installer failures appear in
 * the tip line under whichever block is current.
 */
@Composable
internal fun VersionScreen(s: CockpitState, serviceState: CastServiceState, onBack: () -> Unit) {
    val manager = s.updateManager
    // Every state the manager emits recomposes this screen, so the `when` below always shows the
    // latest state.
    val state by manager.state.collectAsState()
    val colors = LocalMiritixPhoneColors.current
    // Holds the message of the last failed installer launch. An empty string hides the tip line.
    // Changing the update state does not clear it; only the next launch result replaces it.
    val tip = remember { mutableStateOf("") }
    // Coming back from the "install unknown apps" settings page re-checks the grant and installs.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result goes through showInstallResult like a button press, so a grant that still
        // fails shows its message and a successful launch clears the old one.
        showInstallResult(manager.onReturnFromInstallPermissionSettings(s.activity), tip)
    }
    // Both lambdas are rebuilt on each recomposition and shared by several branches below. check
    // reads s.serverUrl.value when it is clicked, so it uses the URL set at that moment.
    val check = { manager.checkForUpdates(s.serverUrl.value, manual = true, isCasting = serviceState.casting) }
    // Launches the installer from the activity and sends the result to tip, so a Failed result
    // shows under the current block.
    val install = { showInstallResult(manager.launchInstaller(s.activity), tip) }

    CockpitPage(title = "版本", onBack = onBack) {
        SectionCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows the version name followed by the version code in parentheses.
                DiagnosticKvRow("当前版本", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                DiagnosticKvRow("更新服务器", s.serverUrl.value)
            }
        }
        SectionCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Binding the state to st lets each branch read the fields of its own subclass
                // after the smart cast.
                when (val st = state) {
                    UpdateState.Idle -> {
                        Text("尚未检查更新", fontSize = 14.sp)
                        Button(onClick = check) { Text("检查更新") }
                    }
                    is UpdateState.Checking -> {
                        Text("正在检查更新…", fontSize = 14.sp)
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    is UpdateState.UpToDate -> {
                        // serverHasRelease separates "already the latest version" from "the server
                        // has published nothing yet".
                        Text(if (st.serverHasRelease) "已是最新版本" else "服务器暂无发布版本", fontSize = 14.sp)
                        Button(onClick = check) { Text("检查更新") }
                    }
                    is UpdateState.UpdateAvailable -> {
                        // The must-update suffix is added only for mandatory releases.
                        Text(
                            "发现新版本 ${st.release.versionName}" + if (st.mandatory) "（必须更新）" else "",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // If the package is already downloaded, the screen offers to install
                            // it directly instead of downloading again.
                            if (st.cachedApkReady) {
                                Button(onClick = install) { Text("安装") }
                            } else {
                                Button(onClick = { manager.startDownload(s.serverUrl.value, st.release) }) { Text("下载更新") }
                            }
                            // Skipping is hidden for mandatory updates. UpdateDialog applies the
                            // same rule.
                            if (!st.mandatory) {
                                OutlinedButton(onClick = { manager.skipVersion(st.release.versionCode) }) { Text("跳过此版本") }
                            }
                        }
                        // showDialog goes false once the dialog is dismissed. This button asks the
                        // manager to show the release notes dialog again.
                        if (!st.showDialog) {
                            TextButton(onClick = { manager.reopenDialog() }) { Text("查看更新说明") }
                        }
                    }
                    is UpdateState.Downloading -> {
                        Text("正在下载 ${st.release.versionName}", fontSize = 14.sp)
                        // When computeProgressFraction yields null, the bar is drawn empty at 0
                        // instead of becoming indeterminate.
                        LinearProgressIndicator(
                            progress = { AppUpdatePolicy.computeProgressFraction(st.downloadedBytes, st.totalBytes) ?: 0f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Shows the downloaded and total sizes, then the current speed, all
                        // formatted by AppUpdatePolicy.
                        Text(
                            "${AppUpdatePolicy.formatBytes(st.downloadedBytes)} / ${AppUpdatePolicy.formatBytes(st.totalBytes)} · " +
                                AppUpdatePolicy.formatSpeed(st.speedBytesPerSec),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        OutlinedButton(onClick = { manager.cancelDownload() }) { Text("取消下载") }
                    }
                    is UpdateState.Verifying -> Text("正在校验安装包…", fontSize = 14.sp)
                    is UpdateState.ReadyToInstall -> {
                        Text("${st.release.versionName} 安装包已就绪", fontSize = 14.sp)
                        if (st.needsPermission) {
                            Text("需要允许本应用「安装未知应用」", fontSize = 12.sp, color = colors.dangerText)
                            Button(onClick = {
                                runCatching {
                                    permissionLauncher.launch(
                                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${s.activity.packageName}")),
                                    )
                                }
                            }) { Text("去授权") }
                        } else {
                            Button(onClick = install) { Text("安装") }
                        }
                    }
                    is UpdateState.Error -> {
                        Text(st.message, fontSize = 13.sp, color = colors.dangerText)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            val release = st.release
                            // release is copied to a local so the null check smart-casts it. Retry
                            // appears only when the error allows it and still carries the release.
                            if (st.canRetryDownload && release != null) {
                                Button(onClick = { manager.startDownload(s.serverUrl.value, release) }) { Text("重新下载") }
                            }
                            OutlinedButton(onClick = check) { Text("检查更新") }
                        }
                    }
                }
                // The tip stays under every state until the next install result overwrites it.
                if (tip.value.isNotBlank()) Text(tip.value, fontSize = 12.sp, color = colors.dangerText)
            }
        }
    }
}

/** 更新对话框：强制更新不可跳过，也不可点外部关闭。 */
@Composable
internal fun UpdateDialog(s: CockpitState, st: UpdateState.UpdateAvailable) {
    val manager = s.updateManager
    // A back press or a tap outside calls onDismissRequest. For mandatory updates the call is
    // ignored, so the dialog stays until the manager's state changes.
    Dialog(onDismissRequest = { if (!st.mandatory) manager.dismissDialog() }) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("发现新版本 ${st.release.versionName}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                if (st.mandatory) Text("当前版本过旧，必须更新后才能继续使用", fontSize = 13.sp)
                if (st.release.releaseNotes.isNotBlank()) Text(st.release.releaseNotes, fontSize = 13.sp)
                // The buttons are packed to the end of the row with 8 dp between them.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
                    if (!st.mandatory) {
                        TextButton(onClick = { manager.skipVersion(st.release.versionCode) }) { Text("跳过此版本") }
                        TextButton(onClick = { manager.dismissDialog() }) { Text("稍后") }
                    }
                    // The dialog is dismissed first. The button then installs the cached package
                    // or starts a download, and its label follows the same cachedApkReady test.
                    Button(onClick = {
                        manager.dismissDialog()
                        if (st.cachedApkReady) manager.launchInstaller(s.activity) else manager.startDownload(s.serverUrl.value, st.release)
                    }) { Text(if (st.cachedApkReady) "安装" else "立即更新") }
                }
            }
        }
    }
}

/**
 * A Failed result puts its message in tip. Every other result sets an empty string, which hides
 * the tip line.
 */
private fun showInstallResult(result: InstallLaunchResult, tip: androidx.compose.runtime.MutableState<String>) {
    tip.value = (result as? InstallLaunchResult.Failed)?.message.orEmpty()
}
