/*
 * Runs a web-based messenger UI from bundled assets inside one WebView and connects it to native
 * Android features. onCreate sets up the window and WebView, installs a chrome client for
 * fullscreen video and file picking, loads the login page, and pushes the Firebase messaging token
 * into the page after a delay. After each page load, scripts are run that attach button handlers
 * and prepare video elements. Those handlers call back into native code through the
 * WebAppInterface object, which is exposed to the page as AndroidBridge. The nullable fields carry
 * state between the chrome client callbacks, the picker result and back navigation.
 */
package com.example.voximessanger

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any client, bridge or Firebase callback can use it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    /**
     * Holds the callback the WebView handed to onShowFileChooser until the picker returns, so at
     * most one file request is pending at a time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Non-null exactly while a fullscreen video view is attached to the decor view; onBackPressed
     * and both custom-view callbacks branch on it.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A multi-select result arrives in clipData, so three picked images give a three-URI
            // array; a single pick arrives in data; if neither is present, results is null.
            val results = if (result.data?.clipData != null) {
                Array(result.data!!.clipData!!.itemCount) { i ->
                    result.data!!.clipData!!.getItemAt(i).uri
                }
            } else result.data?.data?.let { arrayOf(it) }
            // Null here, as in the cancelled branch, tells the WebView that no file was chosen.
            filePathCallback?.onReceiveValue(results)
        } else {
            filePathCallback?.onReceiveValue(null)
        }
        // Cleared after every outcome so a later chooser request never finds a callback that has
        // already been answered.
        filePathCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // === Сохраняем ссылку на активность в Application ===
        (application as VoxiApplication).setCurrentActivity(this)

        // Запрос разрешения на уведомления
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The runtime notification permission exists only from API 33 (TIRAMISU), so older
            // devices skip the request entirely.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }

        // Настройка статус-бара
        window.statusBarColor = Color.TRANSPARENT
        // Together with the transparent status bar, this lets the window extend under the system
        // bars, so the page draws behind the status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        webView = findViewById(R.id.webview)
        val webSettings = webView.settings

        // Включаем все необходимые настройки
        webSettings.javaScriptEnabled = true
        // DOM storage is needed because the injected scripts read and write the voxi_settings
        // entry in localStorage and the logout handler clears it.
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.displayZoomControls = false
        webSettings.builtInZoomControls = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true

        // Настройки для видео
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.setSupportZoom(false)
        webSettings.setSupportMultipleWindows(true)

        // Дополнительные настройки для воспроизведения видео
        webSettings.databaseEnabled = true
        webSettings.mediaPlaybackRequiresUserGesture = false

        // Смешанный контент — в режиме совместимости
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Для локальных файлов
        webSettings.setAllowUniversalAccessFromFileURLs(false)
        webSettings.setAllowFileAccessFromFileURLs(false)

        // Отладка WebView — только в отладочной сборке
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        // === Добавляем JavaScript мост ===
        webView.addJavascriptInterface(WebAppInterface(), "AndroidBridge")

        // WebChromeClient для поддержки видео и файлов
        webView.webChromeClient = object : WebChromeClient() {

            // Для воспроизведения видео в полноэкранном режиме
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // A second fullscreen request while one is showing is declined at once, so only
                // one custom view is ever attached to the decor view.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }

                customView = view
                customViewCallback = callback

                // The WebView is hidden and the video view is added straight to the decor view so
                // that it covers the whole window.
                webView.visibility = View.GONE
                (window.decorView as ViewGroup).addView(view)

                // Forced to landscape for fullscreen video; onHideCustomView sets it back to
                // UNSPECIFIED.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                super.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                // This guard turns repeated hide requests, for example from onBackPressed and from
                // the page itself, into no-ops.
                if (customView == null) return

                customView?.visibility = View.GONE
                (window.decorView as ViewGroup).removeView(customView)
                // The WebView is told the view is hidden only after the view has been detached,
                // and then the WebView is shown again.
                customViewCallback?.onCustomViewHidden()

                webView.visibility = View.VISIBLE
                customView = null
                customViewCallback = null

                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                super.onHideCustomView()
            }

            // Для выбора файлов
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier request that is still pending is answered with null first, so no
                // previous callback is left without an answer.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                // createIntent is reached only when params are present; without an intent the
                // method falls through to return false.
                val intent = fileChooserParams?.createIntent()
                if (intent != null) {
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                    intent.action = Intent.ACTION_GET_CONTENT
                    intent.addCategory(Intent.CATEGORY_OPENABLE)

                    // launch can throw when no app handles the intent. Returning true promises
                    // that the result lambda will answer the callback, while returning false hands
                    // control back to the WebView after dropping the stored callback.
                    try {
                        filePickerLauncher.launch(Intent.createChooser(intent, "Выберите медиафайл"))
                        return true
                    } catch (e: Exception) {
                        this@MainActivity.filePathCallback = null
                        return false
                    }
                }
                this@MainActivity.filePathCallback = null
                return false
            }

            // Only delegates to the base class and adds no behaviour of its own.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }
        }

        // WebViewClient для правильной обработки ссылок
        webView.webViewClient = WebViewClient()

        // Загружаем локальный HTML файл из assets
        webView.loadUrl("file:///android_asset/login.html")


        // === Начало кода для токена FCM ===
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Only the success branch reaches this point; the token is put into the script
                // string as is.
                val token = task.result
                // Logs only that a token arrived, never its value.
                Log.d("FCM", "🔥 Токен устройства получен")

                // Собираем ВСЁ в одну строку
                val script = "window.sendFCMTokenToServer && window.sendFCMTokenToServer('$token');"

                // Небольшая задержка, чтобы WebView успел загрузить страницу
                webView.postDelayed(
                    {
                        // Runs 2000 ms after the token arrives, without waiting for any page
                        // event. The && check makes the script do nothing if the current page has
                        // not defined sendFCMTokenToServer.
                        webView.evaluateJavascript(script, null)
                    },
                    2000
                )

            } else {
                // On failure the error is only logged, and the page never receives a token.
                Log.w("FCM", "Не удалось получить токен", task.exception)
            }
        }
        // === Конец кода для токена FCM ===

        // Инъектируем JavaScript после загрузки страницы
        webView.webViewClient = object : WebViewClient() {
            // This client replaces the plain WebViewClient assigned earlier, so this hook runs
            // after every page load, including login.html and the reload after logout.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Button handlers are injected first. The video script then marks videos
                // playsinline, calls load on any video still at readyState 0, and appends a new
                // video element inside each element that has a data-video-src attribute.
                injectJavaScript()
                // Инъектируем JavaScript для лучшего воспроизведения видео
                webView.evaluateJavascript("""
                    (function() {
                        // Принудительно инициализируем видео элементы
                        var videos = document.querySelectorAll('video');
                        videos.forEach(function(video) {
                            video.setAttribute('playsinline', '');
                            video.setAttribute('webkit-playsinline', '');
                            video.setAttribute('preload', 'auto');
                            
                            if (video.readyState === 0) {
                                video.load();
                            }
                        });
                        
                        var postVideos = document.querySelectorAll('[data-video-src], .video-player');
                        postVideos.forEach(function(el) {
                            if (el.dataset.videoSrc) {
                                var video = document.createElement('video');
                                video.src = el.dataset.videoSrc;
                                video.controls = true;
                                video.playsInline = true;
                                video.style.width = '100%';
                                video.style.height = 'auto';
                                el.appendChild(video);
                            }
                        });
                    })();
                    """, null)
            }
        }
    }

    // === Инъекция обработчиков кнопок в страницу ===
    private fun injectJavaScript() {
        // setupButtons runs on DOMContentLoaded or at once, and again after 1000 ms to catch
        // elements rendered later. It assigns onclick and onchange rather than adding listeners,
        // so repeated runs replace handlers instead of stacking them. The theme toggle reads
        // voxi_settings, where a missing key parses as {} and darkTheme becomes false. On change
        // it writes the setting back and sends #1a1a1a or #3b82f6 to setStatusBarColor. Logout
        // clears localStorage only after confirm returns true.
        val jsCode = """
            (function() {
                console.log('🔧 Инжектим обработчики...');
                
                function setupButtons() {
                    // Кнопка настроек
                    const settingsBtn = document.getElementById('settingsMenuItem');
                    if (settingsBtn) {
                        console.log('✅ Кнопка настроек найдена');
                        settingsBtn.onclick = function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            console.log('👆 Кнопка настроек нажата');
                            if (window.AndroidBridge) {
                                window.AndroidBridge.openSettings();
                            }
                        };
                    }
                    
                    // Мобильная кнопка настроек
                    const mobileBtn = document.getElementById('mobileSettingsMenuItem');
                    if (mobileBtn) {
                        console.log('✅ Мобильная кнопка настроек найдена');
                        mobileBtn.onclick = function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            console.log('👆 Мобильная кнопка настроек нажата');
                            if (window.AndroidBridge) {
                                window.AndroidBridge.openSettings();
                            }
                        };
                    }
                    
                    // Кнопка закрытия
                    const closeBtn = document.getElementById('closeSettingsModal');
                    if (closeBtn) {
                        closeBtn.onclick = function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            console.log('❌ Закрытие настроек');
                            if (window.AndroidBridge) {
                                window.AndroidBridge.closeSettings();
                            } else {
                                document.getElementById('settingsModal')?.classList?.remove('active');
                            }
                        };
                    }
                    
                    // Переключатель темы
                    const themeToggle = document.getElementById('darkTheme');
                    if (themeToggle) {
                        const settings = JSON.parse(localStorage.getItem('voxi_settings') || '{}');
                        themeToggle.checked = settings.darkTheme || false;
                        
                        themeToggle.onchange = function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            console.log('🎨 Смена темы:', this.checked);
                            
                            let settings = JSON.parse(localStorage.getItem('voxi_settings') || '{}');
                            settings.darkTheme = this.checked;
                            localStorage.setItem('voxi_settings', JSON.stringify(settings));
                            
                            if (this.checked) {
                                document.body.classList.add('dark-mode');
                                if (window.AndroidBridge) {
                                    window.AndroidBridge.setStatusBarColor('#1a1a1a');
                                }
                            } else {
                                document.body.classList.remove('dark-mode');
                                if (window.AndroidBridge) {
                                    window.AndroidBridge.setStatusBarColor('#3b82f6');
                                }
                            }
                        };
                    }
                    
                    // Кнопка выхода
                    const logoutBtn = document.getElementById('logoutBtn');
                    if (logoutBtn) {
                        logoutBtn.onclick = function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            console.log('🚪 Выход из аккаунта');
                            if (confirm('Вы действительно хотите выйти из аккаунта?')) {
                                localStorage.clear();
                                if (window.AndroidBridge) {
                                    window.AndroidBridge.logout();
                                } else {
                                    window.location.href = 'login.html';
                                }
                            }
                        };
                    }
                }
                
                if (document.readyState === 'loading') {
                    document.addEventListener('DOMContentLoaded', setupButtons);
                } else {
                    setupButtons();
                }
                
                setTimeout(setupButtons, 1000);
            })();
        """

        // Called from onPageFinished, which runs on the UI thread, as evaluateJavascript requires.
        webView.evaluateJavascript(jsCode, null)
    }

    /**
     * Order matters: first leave fullscreen video, then step back through WebView history, and
     * only then let the activity handle the press.
     */
    override fun onBackPressed() {
        if (customView != null) {
            // Goes through the chrome client's onHideCustomView, which detaches the view, shows
            // the WebView again and restores the orientation.
            webView.webChromeClient?.onHideCustomView()
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // Сохраняем состояние WebView при повороте экрана
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward list in the bundle so that onRestoreInstanceState can
        // restore it after recreation.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    // === JavaScript-мост, доступный странице как AndroidBridge ===
    inner class WebAppInterface {
        /**
         * Bridge methods are called on a WebView background thread, so every method that touches
         * the WebView or the window posts its work with runOnUiThread.
         */
        @JavascriptInterface
        fun openSettings() {
            runOnUiThread {
                Log.d("WebAppInterface", "openSettings вызван")
                // Optional chaining makes this a no-op when the page has no settingsModal element.
                webView.evaluateJavascript("document.getElementById('settingsModal')?.classList?.add('active'); console.log('Настройки открыты');", null)
            }
        }

        @JavascriptInterface
        fun closeSettings() {
            runOnUiThread {
                Log.d("WebAppInterface", "closeSettings вызван")
                webView.evaluateJavascript("document.getElementById('settingsModal')?.classList?.remove('active'); console.log('Настройки закрыты');", null)
            }
        }

        @JavascriptInterface
        fun logout() {
            runOnUiThread {
                Log.d("WebAppInterface", "logout вызван")
                // The page script has already cleared localStorage before calling here; this
                // native side clears the HTTP cache, including disk files, and the back/forward
                // list, then reloads the login page.
                webView.clearCache(true)
                webView.clearHistory()
                webView.loadUrl("file:///android_asset/login.html")
            }
        }

        @JavascriptInterface
        fun setStatusBarColor(color: String) {
            runOnUiThread {
                try {
                    // parseColor accepts forms such as #3b82f6 or #AARRGGBB and throws
                    // IllegalArgumentException for unknown strings. The error is caught and
                    // logged, so a bad value from the page leaves the status bar colour unchanged.
                    window.statusBarColor = Color.parseColor(color)
                } catch (e: Exception) {
                    Log.e("StatusBar", "Ошибка изменения цвета", e)
                }
            }
        }

        @JavascriptInterface
        fun log(message: String) {
            // Touches no view, so it runs directly on the bridge thread without runOnUiThread.
            Log.d("WebViewConsole", message)
        }
    }
}
