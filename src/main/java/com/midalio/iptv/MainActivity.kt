/*
 * Hosts the whole app UI in one Compose tree: it gets the shared MainViewModel, paints the
 * background from the skin in its state, and swaps between home, radio and settings screens
 * through a local screen variable. Home and settings receive the view model; radio gets only a
 * back action.
 */
package com.midalio.iptv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.midalio.iptv.ui.PlayerHomeScreen
import com.midalio.iptv.ui.RadioScreen
import com.midalio.iptv.ui.SettingsScreen
import com.midalio.iptv.ui.skinBrush
import com.midalio.iptv.ui.theme.MidaLioTheme
import com.midalio.iptv.vm.MainViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display from timing out while this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge()
        setContent {
            MidaLioTheme {
                val vm: MainViewModel = viewModel()
                // Held with remember rather than rememberSaveable, so the current screen resets to
                // Home if the activity is recreated.
                var screen by remember { mutableStateOf<Screen>(Screen.Home) }
                val state by vm.state.collectAsState()
                // The background follows state.skin and redraws whenever the collected view-model
                // state emits a new skin.
                Box(Modifier.fillMaxSize().background(skinBrush(state.skin))) {
                    when (screen) {
                        Screen.Home -> PlayerHomeScreen(vm, onOpenSettings = { screen = Screen.Settings }, onOpenRadio = { screen = Screen.Radio })
                        Screen.Radio -> RadioScreen(onBack = { screen = Screen.Home })
                        Screen.Settings -> SettingsScreen(vm, onBack = { screen = Screen.Home }, onOpenRadio = { screen = Screen.Radio })
                    }
                }
            }
        }
    }
}
