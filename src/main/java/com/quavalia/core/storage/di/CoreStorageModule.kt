package com.quavalia.core.storage.di

import com.quavalia.core.domain.StorageManagementService
import com.quavalia.core.storage.AndroidStorageManagementServiceImpl

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin dependency injection module for storage support.
 *
 * @return A [Module] that provides the [StorageManagementService] as a single instance.
 */
val coreStorageModule = module {
  // One shared instance, so the receiver is registered once and every consumer observes the same
  // state flow.
  single<StorageManagementService> {
    AndroidStorageManagementServiceImpl(context = androidContext())
  }
}
