/*
 * Builds the Compose navigation host from two nested graphs. The activation graph covers the
 * update check, intro, permissions, activation, setup-complete and lockout screens. The app graph
 * is rooted at the home screen and the screens reached from the advanced menu. NavigationConfig's
 * device type, activation flag and permissions flag decide which graph the host starts in and
 * which activation screen opens first. Screen roots get lambdas that call the shared
 * NavHostController, and leaving activation pops the activation graph inclusively, so back cannot
 * return to it.
 */
package com.quavalia.remoteclocking

import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument

import co.melvalor.feature.dev_menu.presentation.DevMenuScreenRoot

import com.quavalia.biometrics.presentation.face_template_manager.FaceTemplateManagerRoot
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.events.LockoutReason
import com.quavalia.feature.about.presentation.AboutScreenRoot
import com.quavalia.feature.activation.presentation.activation.ActivationScreenRoot
import com.quavalia.feature.activation.presentation.deactivate.DeactivateDeviceCardRoot
import com.quavalia.feature.activation.presentation.intro.IntroScreenRoot
import com.quavalia.feature.activation.presentation.lockout.LockoutScreenRoot
import com.quavalia.feature.activation.presentation.permissions.PermissionScreenRoot
import com.quavalia.feature.activation.presentation.setup.SetupCompleteScreen
import com.quavalia.feature.advanced.presentation.AdvancedMenuButtonRoot
import com.quavalia.feature.advanced.presentation.AdvancedScreenRoot
import com.quavalia.feature.bluetooth.presentation.BluetoothSettingsScreenRoot
import com.quavalia.feature.clock_history.presentation.ClockHistoryScreenRoot
import com.quavalia.feature.data_management.presentation.DataManagementScreenRoot
import com.quavalia.feature.employees.presentation.CardScanScreenRoot
import com.quavalia.feature.employees.presentation.EmployeeDetailsScreenRoot
import com.quavalia.feature.employees.presentation.EmployeesScreenRoot
import com.quavalia.feature.home.presentation.homescreen.HomeScreenRoot
import com.quavalia.feature.settings.presentation.SettingsScreenRoot
import com.quavalia.feature.sync.presentation.SyncStatusCardRoot
import com.quavalia.feature.sync.presentation.SyncStatusIndicatorRoot
import com.quavalia.feature.updates.presentation.AutomaticUpdateCardRoot
import com.quavalia.feature.updates.presentation.AutomaticUpdateScreenRoot
import com.quavalia.weight_readings.presentation.WeightReadingsScreenRoot

/**
 * Each route constant is used both to register a destination and to navigate to it. Its text can
 * change as long as it stays unique within the host.
 */
private const val ACTIVATION_INTRO  = "activation/into"
private const val ACTIVATION_UPDATES = "activation/updates"
private const val ACTIVATION_PERMISSIONS = "activation/permissions"
private const val ACTIVATION_ACTIVATE = "activation/activate"
private const val ACTIVATION_SETUP_COMPLETE = "activation/setup_complete"
/**
 * This is only a prefix: the registered destination appends "/{reason}", and callers build the
 * full route with lockoutRoute.
 */
private const val ACTIVATION_LOCKOUT = "activation/lockout"
// Nested graph
private const val GRAPH_ACTIVATION = "activation"

/**
 * The employee details route "app/employees/{id}" is written inline in appGraph rather than kept
 * as a constant here.
 */
private const val APP_HOME = "app/home"
private const val APP_ADVANCED = "app/advanced"
private const val APP_SETTINGS = "app/settings"
private const val APP_CLOCK_HISTORY = "app/clock_history"
private const val APP_DATA_MANAGEMENT = "app/data_management"
private const val APP_BLUETOOTH_SETUP = "app/bluetooth_setup"
private const val APP_WEIGHT_READINGS = "app/weight_readings"
private const val APP_EMPLOYEES = "app/employees"
private const val APP_EMPLOYEES_CARD_SCAN = "app/employees-card-scan"
private const val APP_ABOUT = "app/about"
private const val APP_DEV_MENU = "app/dev_menu"

// Nested graph - what ever root page is your entry to the app
private const val GRAPH_APP = "app"

/**
 * Appends the enum constant's name, so ReEnrollRequired gives
 * "activation/lockout/ReEnrollRequired". The lockout destination parses it back with valueOf, so
 * renaming a LockoutReason constant changes the route text.
 */
fun lockoutRoute(reason: LockoutReason): String = "$ACTIVATION_LOCKOUT/${reason.name}"

/**
 * Both nested graphs are always registered, whichever one is the start, so screens in one graph
 * can navigate into the other.
 */
@Composable
fun NavigationRoot(
    navController: NavHostController,
    navigationConfig: NavigationConfig
) {
    // Determine startup graph based on device type, activation and permission flags
    val startupGraph: String  = navigationConfig.getStartupGraph()

    NavHost(navController = navController, startDestination = startupGraph) {
        activationGraph(navController, navigationConfig)
        appGraph(navController)
    }
}

/**
 * Starts in activation if the device is not standalone, is not activated, or still needs
 * permissions. Only an activated standalone device with no permissions pending starts in "app".
 * The literals match GRAPH_ACTIVATION and GRAPH_APP.
 */
private fun NavigationConfig.getStartupGraph():String{
    val requiresUpdateCheck = deviceType !is DeviceType.Standalone
    val requiresActivation  = !isActivated
    val requiresPermissions = permissionsRequired

    return if (requiresUpdateCheck or requiresActivation or requiresPermissions) "activation" else "app"
}

/**
 * The order of the checks sets the priority. For example, an activated non-standalone device that
 * needs permissions starts at ACTIVATION_UPDATES, and getPostUpdateDestination then sends it on to
 * permissions. The else branch only gives the graph a valid start when getStartupGraph would have
 * chosen "app".
 */
private fun NavigationConfig.getActivationStartDestination():String{
    val requiresUpdateCheck = deviceType !is DeviceType.Standalone
    val requiresActivation  = !isActivated
    val requiresPermissions = permissionsRequired

    return when {
        requiresUpdateCheck -> ACTIVATION_UPDATES
        requiresActivation  -> ACTIVATION_INTRO
        requiresPermissions -> ACTIVATION_PERMISSIONS
        else                -> ACTIVATION_UPDATES
    }
}

/**
 * After ACTIVATION_UPDATES finishes, work out where to go next.
 */
private fun NavigationConfig.getPostUpdateDestination(): String {
    // Repeats the startup checks without the device type. Not activated goes to intro; activated
    // but needing permissions goes to permissions; otherwise the device goes home.
    val requiresActivation  = !isActivated
    val requiresPermissions = permissionsRequired
    return when {
        requiresActivation  -> ACTIVATION_INTRO
        requiresPermissions -> ACTIVATION_PERMISSIONS
        else                -> APP_HOME
    }
}

private fun NavGraphBuilder.activationGraph(
    navController: NavHostController,
    navigationConfig: NavigationConfig,
) {
    // The start destination is computed from the config when this graph is built, not each time
    // the graph is entered.
    navigation(
        startDestination = navigationConfig.getActivationStartDestination(),
        route = GRAPH_ACTIVATION
    ) {

        composable(ACTIVATION_UPDATES) {
            AutomaticUpdateScreenRoot(
                onNoUpdateRequired = {
                    navController.navigate(navigationConfig.getPostUpdateDestination()) {
                        // Removes the whole activation graph, including this update screen, before
                        // pushing the next destination, so back never returns to the update check.
                        popUpTo(GRAPH_ACTIVATION) { inclusive = true }
                    }
                }
            )
        }

        composable(ACTIVATION_INTRO) {
            // Intro is not popped, so pressing back on the permissions screen returns here.
            IntroScreenRoot(onNextClick = { navController.navigate(ACTIVATION_PERMISSIONS) { this.restoreState = true } })
        }

        composable(ACTIVATION_PERMISSIONS) {
            PermissionScreenRoot(
                onNextClick = {
                    if (navigationConfig.isActivated) {
                        navController.navigate(APP_HOME) {
                            popUpTo(GRAPH_ACTIVATION) { inclusive = true }
                        }
                    } else {
                        navController.navigate(ACTIVATION_ACTIVATE) { this.restoreState = true }
                    }
                }
            )
        }

        composable(route = ACTIVATION_ACTIVATE) {
            // Activation has two exits: success goes straight to home, and provisioning goes to
            // the setup-complete screen. Both clear the activation graph so back cannot reopen
            // activation.
            ActivationScreenRoot(
                onSuccessfulActivation = {
                    navController.navigate(APP_HOME) {
                        popUpTo(GRAPH_ACTIVATION) { inclusive = true }
                    }
                },
                onProvisioned = {
                    navController.navigate(ACTIVATION_SETUP_COMPLETE) {
                        popUpTo(GRAPH_ACTIVATION) { inclusive = true }
                    }
                }
            )
        }

        composable(route = ACTIVATION_SETUP_COMPLETE) {
            // This screen is given no navigation callback, so no onward route is wired from here.
            SetupCompleteScreen()
        }



        // Matched by routes built with lockoutRoute. The {reason} segment arrives as a string
        // argument.
        composable(
            route = "$ACTIVATION_LOCKOUT/{reason}",
            arguments = listOf(
                navArgument("reason") { type = NavType.StringType },
            )
        ) { backStackEntry ->
            val reason = runCatching {
                LockoutReason.valueOf(
                    backStackEntry.arguments?.getString("reason").orEmpty()
                )
            }.getOrDefault(LockoutReason.ReEnrollRequired)

            LockoutScreenRoot(
                reason = reason,
                onReEnroll = {
                    navController.navigate(ACTIVATION_ACTIVATE) {
                        // Clears the entire back stack, so activation starts with nothing behind
                        // it and back exits instead of returning to the lockout.
                        popUpTo(0) { inclusive = true }
                    }
                },
                onDeprovisioned = {
                    navController.navigate(GRAPH_ACTIVATION) {
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }
    }
}
/**
 * Pops only while the current entry is RESUMED. During a transition the entry is not resumed, so a
 * second back tap is ignored and one gesture cannot pop two screens.
 */
private fun NavHostController.popBackStackIfResumed() {
    val lifecycle = currentBackStackEntry?.lifecycle
    if (lifecycle?.currentState == androidx.lifecycle.Lifecycle.State.RESUMED) {
        popBackStack()
    }
}

/**
 * Home is the start of this graph. Every other screen is pushed on top of it, and each screen's
 * back callback goes through popBackStackIfResumed.
 */
private fun NavGraphBuilder.appGraph(navController: NavHostController){

     navigation(
             startDestination = APP_HOME,
             route = GRAPH_APP){

         // Home receives the sync indicator and the advanced-menu button as composable slots, so
         // those roots render inside the home layout.
         composable(route = APP_HOME) { HomeScreenRoot(
            syncIndicator = {
                SyncStatusIndicatorRoot()
            },
            advancedMenuButton = {
                AdvancedMenuButtonRoot(
                    onNavigate = { navController.navigate(APP_ADVANCED) }
                )
            }
            )
        }

        // Advanced acts as a hub. Each option pushes one screen above it, so back from any of them
        // returns here.
        composable(route = APP_ADVANCED) { AdvancedScreenRoot(
            onNavigateBack = { navController.popBackStackIfResumed()},
            onNavigateSettings = {navController.navigate(APP_SETTINGS)},
            onNavigateClockHistory = {navController.navigate(APP_CLOCK_HISTORY)},
            onNavigateDataManagement = {navController.navigate(APP_DATA_MANAGEMENT)},
            onNavigateBluetoothSetup = { navController.navigate(APP_BLUETOOTH_SETUP) },
            onNavigateWeightReadings = { navController.navigate(APP_WEIGHT_READINGS) },
            onNavigateEmployees = { navController.navigate(APP_EMPLOYEES) },
            onNavigateAbout = {navController.navigate(APP_ABOUT)},
            onNavigateDevMenu = {navController.navigate(APP_DEV_MENU)}
        ) }

        composable(route = APP_SETTINGS) { SettingsScreenRoot(
            onNavigateBack = { navController.popBackStackIfResumed() }
        ) }

        composable(route = APP_DATA_MANAGEMENT) { DataManagementScreenRoot(
            onNavigateBack = {navController.popBackStackIfResumed()},
            syncStatusCard = {
                SyncStatusCardRoot()
            }
        ) }

        composable(route = APP_CLOCK_HISTORY) { ClockHistoryScreenRoot(
            onNavigateBack = {navController.popBackStackIfResumed()}
        ) }

        composable(route = APP_EMPLOYEES) { EmployeesScreenRoot(
            onNavigateBack = { navController.popBackStackIfResumed() },
            onNavigateToDetails = { employeeId -> navController.navigate("app/employees/$employeeId") },
            onNavigateToCardScan = { navController.navigate(APP_EMPLOYEES_CARD_SCAN) },
        ) }

        composable(route = APP_EMPLOYEES_CARD_SCAN) { CardScanScreenRoot(
            onNavigateBack = { navController.popBackStackIfResumed() }
        ) }

        // The faceTemplateManager slot renders FaceTemplateManagerRoot only when the employee it
        // is given is non-null, and renders nothing otherwise.
        composable(
            route = "app/employees/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType })
        ) { EmployeeDetailsScreenRoot(
            onNavigateBack = { navController.popBackStackIfResumed() },
            faceTemplateManager = { employee ->
                employee?.let { FaceTemplateManagerRoot(it) }
            }
            ) }

        composable(route = APP_BLUETOOTH_SETUP) { BluetoothSettingsScreenRoot(
            onNavigateBack = { navController.popBackStackIfResumed() }
        ) }

        composable(route = APP_WEIGHT_READINGS) { WeightReadingsScreenRoot(
            onNavigateBack = { navController.popBackStackIfResumed() }
        ) }

        // The deactivate card's deprovisioning exit behaves like the lockout's: it clears the
        // whole back stack and reopens the activation graph at its build-time start destination.
        composable(route = APP_ABOUT) { AboutScreenRoot(
            updateApplicationCard = { AutomaticUpdateCardRoot() },
            deactivateDeviceCard = {
                DeactivateDeviceCardRoot(
                    onDeprovisioned = {
                        navController.navigate(GRAPH_ACTIVATION) {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                )
            },
            onNavigateBack = { navController.popBackStackIfResumed() }
        ) }

        // The dev menu is reached from the advanced screen and only needs a back callback.
        composable(route = APP_DEV_MENU) { DevMenuScreenRoot(
            onNavigateBack = { navController.popBackStackIfResumed() }
        ) }
    }
}
