package pl.dornedex.dss.music.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences file behind PrefsStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "dss_music")
