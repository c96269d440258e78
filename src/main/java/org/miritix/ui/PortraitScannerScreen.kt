/*
 * The QR scanner: zxing-android-embedded's BarcodeView (camera preview plus decoder, no library
 * layout) inside an AndroidView, with a back button and a hint drawn over it. The camera runs
 * between ON_RESUME and ON_PAUSE once the camera permission is granted; the first QR code decoded
 * goes to onCodeScanned with its format. Camera failures show as a message, never as a crash.
 */
package org.miritix.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DefaultDecoderFactory

@Composable
internal fun PortraitScannerScreen(
    activity: ComponentActivity,
    onBack: () -> Unit,
    onCodeScanned: (String, String?) -> Unit,
) {
    BackHandler(onBack = onBack)
    val granted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val cameraError = remember { mutableStateOf<String?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted.value = it
    }
    LaunchedEffect(Unit) {
        if (!granted.value) runCatching { permissionLauncher.launch(Manifest.permission.CAMERA) }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // After a camera failure the preview is dropped, so its empty surface does not cover the
        // dark background.
        if (granted.value && cameraError.value == null) {
            CameraPreviewView(activity, onCodeScanned) { cameraError.value = it }
        }
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(0x66000000))
                        .clickable(onClick = onBack)
                        .semantics { contentDescription = "返回" },
                    contentAlignment = Alignment.Center,
                ) { PhoneIconBack(iconSize = 18.dp, color = Color.White) }
                Text("扫码配对", modifier = Modifier.padding(start = 12.dp), color = Color.White, fontSize = 18.sp)
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(
                    Modifier
                        .size(240.dp)
                        .border(2.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(20.dp)),
                )
            }
            val message = when {
                !granted.value -> "需要相机权限才能扫码，请在系统设置中允许"
                cameraError.value != null -> cameraError.value.orEmpty()
                else -> "将车机屏幕上的配对二维码放入框内"
            }
            Text(
                message,
                modifier = Modifier
                    .background(Color(0x66000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * BarcodeView is a plain ViewGroup, so it needs none of the library's layouts. resume() opens the
 * camera on zxing's camera thread; an open failure arrives through cameraError.
 */
@Composable
private fun CameraPreviewView(
    activity: ComponentActivity,
    onCodeScanned: (String, String?) -> Unit,
    onError: (String) -> Unit,
) {
    val view = remember {
        runCatching {
            BarcodeView(activity).apply {
                decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
                addStateListener(object : CameraPreview.StateListener {
                    override fun previewSized() = Unit
                    override fun previewStarted() = Unit
                    override fun previewStopped() = Unit
                    override fun cameraClosed() = Unit
                    override fun cameraError(error: Exception) = onError("无法打开相机：${error.message ?: "未知错误"}")
                })
                decodeSingle(object : BarcodeCallback {
                    override fun barcodeResult(result: BarcodeResult) {
                        val text = result.text ?: return
                        onCodeScanned(text, result.barcodeFormat?.name)
                    }
                })
            }
        }.onFailure { onError("无法打开相机：${it.message ?: it.javaClass.simpleName}") }.getOrNull()
    } ?: return
    AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, view) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> runCatching { view.resume() }.onFailure { onError("无法打开相机：${it.message}") }
                Lifecycle.Event.ON_PAUSE -> runCatching { view.pause() }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
}
