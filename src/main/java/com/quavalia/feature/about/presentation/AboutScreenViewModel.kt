package com.quavalia.feature.about.presentation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.usecases.GetCopyrightInformationUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AboutScreenViewModel(
    getCopyrightInformationUseCase: GetCopyrightInformationUseCase,
    private val sessionStorage: SessionStorage
) : ViewModel() {

    /**
     * Placeholders are shown until the loaders finish; a value that loads as null keeps its
     * placeholder.
     */
    var state by mutableStateOf(
        AboutScreenState(
            deviceDescription = "",
            accountName = "",
            copyrightText = getCopyrightInformationUseCase.execute(),
            deviceType = DeviceType.Managed,
        )
    )
        private set

    init {

        viewModelScope.launch {
            // The storage read runs on the IO dispatcher, and the state write after it returns to
            // the view model scope's main dispatcher.
            val config = withContext(Dispatchers.IO) {
                sessionStorage.getConfiguration()
            }

            config?.let {
                // Copying from the latest state keeps whatever the other two loaders have already
                // written.
                state = state.copy(
                    deviceDescription = it.description
                )
            }
        }

        viewModelScope.launch {
            val accountName = withContext(Dispatchers.IO) {
                sessionStorage.getAccountName()
            }

            accountName?.let {
                state = state.copy(
                    accountName = it
                )
            }
        }

        viewModelScope.launch {
            val deviceType = withContext(Dispatchers.IO) {
                sessionStorage.getDeviceType()
            }

            deviceType?.let {
                state = state.copy(
                    deviceType = it
                )
            }
        }
    }

    fun onAction(action: AboutScreenAction) {
        when (action) {
            is AboutScreenAction.OpenAppDetails -> openAppDetails(action.context)
        }
    }

    private fun openAppDetails(context: Context) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        ).apply {
            // The package URI limits the settings page to this app's own details.
            data = Uri.parse("package:${context.packageName}")
        }
        context.startActivity(intent)
    }
}
