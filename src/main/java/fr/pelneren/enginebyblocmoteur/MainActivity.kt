/*
 * Hosts the Compose screen where the user grants the access the monitoring needs, switches the
 * foreground EngineService on or off, and watches the monitored apps. EngineScreen reads the app
 * list from the application's AppStatusRepository and the service state from EngineService's
 * flows. It bumps a refreshTrigger counter on every resume, so the usage-access, battery and
 * notification checks are recomputed after the user comes back from Settings. Two LaunchedEffects
 * act on that state: one starts or stops the service from the saved switch and the notification
 * permission, and the other refreshes the list once all access is granted. The smaller composables
 * below hold no state; they only render values and pass clicks back.
 */
package fr.pelneren.enginebyblocmoteur

import android.Manifest
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import fr.pelneren.enginebyblocmoteur.data.AppStatus
import fr.pelneren.enginebyblocmoteur.data.AppStatusRepository
import fr.pelneren.enginebyblocmoteur.service.EngineService
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    /**
     * EngineScreen reaches this through an as? cast of its Compose context, so when that context
     * is not a MainActivity the call is skipped without error. Starting is idempotent at the
     * service level: a second start while running delivers another start command to the same
     * service.
     */
    fun controlService(enabled: Boolean) {
        val intent = Intent(this, EngineService::class.java)
        if (enabled) {
            startForegroundService(intent)
        } else {
            stopService(intent)
        }
    }
}

/**
 * Root composable of the activity: shows the Engine screen.
 */
@Composable
fun App() {
    EngineScreen()
}

/**
 * Holds all screen state and every decision about what is shown. The permission flags are
 * recomputed only when refreshTrigger changes, not on every recomposition.
 */
@Composable
fun EngineScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Throws ClassCastException if the application object is of any other class, because the
    // repository and prefs come only from EngineApplication.
    val app = context.applicationContext as EngineApplication
    val repository = app.repository
    // collectAsState turns each StateFlow into Compose state, so every new emission of the list,
    // status text or running flag recomposes the screen.
    val appStatuses by repository.appStatuses.collectAsState()
    val globalStatus by EngineService.globalStatus.collectAsState()
    val isServiceRunning by EngineService.isServiceRunning.collectAsState()
    
    // A bare counter used only as a key: each increment, for example 0 to 1 on a resume,
    // recomputes the three remember(refreshTrigger) checks and restarts the LaunchedEffect keyed
    // on it.
    var refreshTrigger by remember { mutableStateOf(0) }
    // The switch position is read once per composition from the "service_enabled" key, default
    // false; after that, only onToggle changes it, in memory and in prefs together.
    var prefEnabled by remember { mutableStateOf(app.prefs.getBoolean("service_enabled", false)) }
    
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // On each ON_RESUME, such as the return from a Settings page opened by a card below, the
    // counter is bumped so newly granted access is seen without restarting the activity.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshTrigger++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or the screen leaves composition stops an
        // old observer from bumping a counter that is no longer shown.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the check short-circuits to
    // true.
    val hasNotificationPermission = remember(refreshTrigger) {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    // L'accès aux statistiques d'usage est considéré accordé si la requête renvoie des données
    val hasUsageStats = remember(refreshTrigger) {
        val time = System.currentTimeMillis()
        // The query covers the last 60000 ms with daily buckets. An empty list, which also comes
        // back when nothing was recorded in that window, is read as missing access.
        usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 60000, time).isNotEmpty()
    }

    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val isIgnoringBattery = remember(refreshTrigger) {
        // True only once the user has exempted this package from battery optimizations.
        powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    // Only these two gate the rest of the list; the notification permission is checked separately
    // at each place it matters.
    val allRestrictionsLifted = hasUsageStats && isIgnoringBattery

    // Holds the result of the POST_NOTIFICATIONS request. The service starts here only when the
    // permission was granted and the switch is on.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted && prefEnabled) {
            (context as? MainActivity)?.controlService(true)
        }
        // The bump runs whether the request was granted or denied. On a grant it flips
        // hasNotificationPermission to true, which restarts the effect below and issues
        // controlService(true) a second time. On a denial the flag stays false, the effect's keys
        // stay the same, and the request is not launched again.
        refreshTrigger++
    }

    // Runs on first composition and again whenever the switch or the permission flag changes. For
    // example, with the switch saved as off, the first composition calls controlService(false),
    // which stops any running service.
    LaunchedEffect(prefEnabled, hasNotificationPermission) {
        if (prefEnabled) {
            // On API 33+ without the permission, the service is not started here; it starts from
            // the launcher callback once the user grants it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                (context as? MainActivity)?.controlService(true)
            }
        } else {
            (context as? MainActivity)?.controlService(false)
        }
    }

    // Keyed only on the counter, so it runs at first composition and after each resume or forced
    // refresh. The condition uses the values of that same composition. refreshStatuses catches its
    // own failures and leaves the previous list in place.
    LaunchedEffect(refreshTrigger) {
        if (allRestrictionsLifted && hasNotificationPermission) {
            repository.refreshStatuses()
        }
    }

    val bgGradient = Brush.verticalGradient(listOf(Color(0xFF121212), Color(0xFF1E1E1E)))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgGradient),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { HeaderSection() }

            item {
                // While the service is stopped, a fixed text is shown instead of whatever
                // globalStatus last held.
                val text = if (isServiceRunning) globalStatus else "Moteur arrêté"
                StatusSection(text, isServiceRunning)
            }

            item {
                // Always placed in the list, but it renders nothing once both battery and usage
                // access are granted.
                RestrictionsSection(context, isIgnoringBattery, hasUsageStats)
            }

            // Until both restrictions are lifted, the switch and the monitoring list stay hidden,
            // so the service cannot be turned on from this screen.
            if (allRestrictionsLifted) {
                item {
                    NotificationToggleSection(
                        enabled = prefEnabled,
                        onToggle = { 
                            prefEnabled = it
                            app.prefs.edit().putBoolean("service_enabled", it).apply()
                        }
                    )
                }

                // With the switch on but no notification permission, the card that requests it
                // takes the place of the list.
                if (prefEnabled && hasNotificationPermission) {
                    item {
                        MonitoringHeader(
                            total = appStatuses.size,
                            running = appStatuses.count { it.isRunning },
                            onRefresh = {
                                scope.launch {
                                    repository.refreshStatuses()
                                    Toast.makeText(context, "Statuts actualisés", Toast.LENGTH_SHORT).show()
                                }
                            }
                        )
                    }
                    // Items are keyed by position. The wake-up call runs synchronously on the
                    // click, on the main thread.
                    items(appStatuses) { appStatus ->
                        AppStatusItem(status = appStatus) {
                            repository.wakeUpApp(appStatus.appInfo.packageName)
                        }
                    }
                    item {
                        Button(
                            onClick = {
                                scope.launch {
                                    // After this refresh, the bump also re-runs the permission
                                    // checks and the refresh effect, so when all access is granted
                                    // the list is fetched twice.
                                    repository.refreshStatuses()
                                    refreshTrigger++
                                    Toast.makeText(context, "Rafraîchissement forcé", Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF333333))
                        ) { Text("FORCER RAFRAÎCHISSEMENT", fontSize = 12.sp) }
                    }
                } else if (prefEnabled) {
                    item {
                        NotificationPermissionCard(context, permissionLauncher)
                    }
                }
            } else {
                item { PermissionNeededPlaceholder("Veuillez résoudre les problèmes d'accès pour continuer.") }
            }
        }
    }
}

/**
 * The first card is shown only without the battery exemption. The two usage-access cards, A then
 * B, are shown only without usage access: A opens this app's details page and B opens the
 * usage-access list.
 */
@Composable
fun RestrictionsSection(context: Context, isIgnoringBattery: Boolean, hasUsageStats: Boolean) {
    if (!isIgnoringBattery || !hasUsageStats) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("1. RÉGLAGES SYSTÈME REQUIS", color = Color.Yellow, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            if (!isIgnoringBattery) {
                PermissionCard(
                    title = "Optimisation batterie",
                    desc = "Désactivez les restrictions pour l'immortalité.",
                    buttonText = "CONFIGURER BATTERIE"
                ) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    // The package: URI tells the system dialog which package to exempt, here this
                    // app itself.
                    intent.data = Uri.parse("package:${context.packageName}")
                    context.startActivity(intent)
                }
            }
            if (!hasUsageStats) {
                PermissionCard(
                    title = "A. Débloquer l'accès",
                    desc = "Cliquez sur 'DÉBLOQUER' > 3 points en haut > Autoriser paramètres restreints.",
                    buttonText = "DÉBLOQUER"
                ) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:${context.packageName}")
                    context.startActivity(intent)
                }
                PermissionCard(
                    title = "B. Activer l'accès",
                    desc = "Activez l'interrupteur 'Engine' dans la liste.",
                    buttonText = "ACTIVER",
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF202535)),
                    buttonColor = Color.Yellow,
                    buttonContentColor = Color.Black
                ) {
                    context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                }
            }
        }
    }
}

/**
 * A null colors argument falls back to a dark red container; only card B in RestrictionsSection
 * passes its own colors.
 */
@Composable
fun PermissionCard(
    title: String,
    desc: String,
    buttonText: String,
    colors: CardColors? = null,
    buttonColor: Color = Color.Red,
    buttonContentColor: Color = Color.White,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = colors ?: CardDefaults.cardColors(containerColor = Color(0xFF352020))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(desc, color = Color.LightGray, fontSize = 11.sp, lineHeight = 14.sp)
            Button(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = buttonColor, contentColor = buttonContentColor)
            ) { Text(buttonText, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * The request's result goes to the launcher callback in EngineScreen. If the user has denied the
 * permission for good, Android returns a denial without showing a dialog.
 */
@Composable
fun NotificationPermissionCard(context: Context, launcher: ActivityResultLauncher<String>) {
    PermissionCard(
        title = "Autorisation de Notification",
        desc = "La notification permanente est requise pour le fonctionnement.",
        buttonText = "AUTORISER VIA POPUP"
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Holds no state: the switch shows only the value it is given, so onToggle must update the
 * caller's state or the switch goes back to its old position.
 */
@Composable
fun NotificationToggleSection(enabled: Boolean, onToggle: (Boolean) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF252525))
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) makes the text take the free width, which pushes the switch to the end of
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Démarrer le Moteur", color = Color.White, fontWeight = FontWeight.Bold)
                Text("Active la surveillance et la notification", color = Color.Gray, fontSize = 12.sp)
            }
            Switch(
                checked = enabled,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(checkedThumbColor = Color.Yellow, checkedTrackColor = Color.Yellow.copy(0.5f))
            )
        }
    }
}

@Composable
fun HeaderSection() {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Image(
            painter = painterResource(id = R.drawable.logo),
            contentDescription = "Logo Atelier Nord",
            modifier = Modifier.height(120.dp).fillMaxWidth(),
            contentScale = ContentScale.Fit
        )
        Text("ENGINE", color = Color(0xFFFFEB3B), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 6.sp)
    }
}

/**
 * Green only when the text contains "OK" and the service runs. For example, "Moteur arrêté" with a
 * stopped service shows red with a warning icon.
 */
@Composable
fun StatusSection(status: String, isServiceRunning: Boolean) {
    val isOk = status.contains("OK") && isServiceRunning
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isOk) Color(0xFF2E7D32) else Color(0xFFC62828))
    ) {
        Row(modifier = Modifier.padding(16.dp).fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Icon(if (isOk) Icons.Default.CheckCircle else Icons.Default.Warning, null, Modifier.size(32.dp), Color.White)
            Spacer(Modifier.width(12.dp))
            Text(status, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun AppStatusItem(status: AppStatus, onWakeUp: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF252525))
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(Modifier.size(48.dp).background(if (status.isRunning) Color(0xFF4CAF50).copy(0.1f) else Color.Gray.copy(0.1f), RoundedCornerShape(8.dp)), Alignment.Center) {
                IconButton(onClick = onWakeUp, enabled = status.isInstalled) {
                    Icon(if (status.isRunning) Icons.Default.FlashOn else Icons.Default.Bedtime, null, Modifier.size(28.dp), tint = if (status.isRunning) Color(0xFF4CAF50) else Color.Gray)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(status.appInfo.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                val info = if (status.isRunning) "Réveillée (Activité OK)" else if (status.isInstalled) "Endormie (Processus tué)" else "Non installée"
                Text(info, color = if (status.isRunning) Color(0xFF81C784) else Color.Gray, fontSize = 11.sp)
                Text("Vérif : ${status.lastCheck}", color = Color.Yellow.copy(0.7f), fontSize = 10.sp)
            }
            Surface(shape = RoundedCornerShape(16.dp), color = if (status.isInstalled) Color(0xFF4CAF50).copy(0.2f) else Color(0xFFF44336).copy(0.2f)) {
                Text(if (status.isInstalled) "INSTALLÉ" else "ABSENT", modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = if (status.isInstalled) Color(0xFF4CAF50) else Color(0xFFF44336), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

@Composable
fun PermissionNeededPlaceholder(text: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Icon(Icons.Default.Lock, null, Modifier.size(48.dp), tint = Color.Gray)
        Spacer(Modifier.height(16.dp))
        Text(text, color = Color.Gray, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Shows a count such as "3 réveillées sur 5" and passes the refresh icon's click to the caller.
 */
@Composable
fun MonitoringHeader(total: Int, running: Int, onRefresh: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text("Applications surveillées", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("$running réveillées sur $total", color = Color.Gray, fontSize = 12.sp)
        }
        IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, null, tint = Color.White) }
    }
}
