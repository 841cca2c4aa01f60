/*
 * The activity forwards create, resume and pause to MainViewModel and hosts the Compose tree.
 * Every navigation decision comes from the view model's NavigationConfig and state. Composition
 * waits for that config and rebuilds the nav host when it changes. On a lockout it resets the back
 * stack to the lockout screen and then clears the lock flag.
 */
package com.quavalia.remoteclocking

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.navigation.compose.rememberNavController
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The launcher activity. Keeps the starting theme (its window background is the splash) until
 * MainViewModel has finished start-up, then shows NavigationRoot with the start graph that the
 * NavigationConfig gives. Lifecycle events go to MainViewModel (event bus, NFC reader mode), each
 * navigation has it recheck the activation (a deprovision clears it), and each lockout event sends
 * the app to the lockout screen.
 */
class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Called before setContent, so the view model hears of creation before the first
        // getNavigationConfig call.
        viewModel.onLifecycleEventCreated(this)

        setContent {
            // Null while start-up runs: nothing is drawn, so the starting theme stays on screen.
            val navigationConfig = viewModel.getNavigationConfig() ?: return@setContent
            RemoteClockingTheme {
                Scaffold {
                    // A changed NavigationConfig (after a deprovision) starts navigation over at its
                    // start graph.
                    key(navigationConfig) {
                        val navController = rememberNavController()
                        NavigationRoot(navController, navigationConfig)
                        // Keyed on the controller, this collector restarts only when a new
                        // controller is made, which happens with each new NavigationConfig.
                        LaunchedEffect(navController) {
                            navController.currentBackStackEntryFlow.collect { viewModel.recheckActivation() }
                        }

                        val lockoutReason = viewModel.state.lockoutReason
                        // Keyed on both the flag and the reason, so a new lockout with a different
                        // reason runs the effect again.
                        LaunchedEffect(viewModel.state.isLocked, lockoutReason) {
                            if (viewModel.state.isLocked && lockoutReason != null) {
                                navController.navigate(lockoutRoute(lockoutReason)) {
                                    // popUpTo(0) with inclusive removes every earlier destination,
                                    // so back cannot leave the lockout screen.
                                    popUpTo(0) { inclusive = true }
                                }
                                // Shown: clearing it lets the next lockout event change the state again.
                                viewModel.state = viewModel.state.copy(isLocked = false, lockoutReason = null)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onLifecycleEventResume(this)
    }

    override fun onPause() {
        // The view model hears of the pause before the base class pauses, which is the opposite
        // order to onResume.
        viewModel.onLifecycleEventPause(this)
        super.onPause()
    }
}
