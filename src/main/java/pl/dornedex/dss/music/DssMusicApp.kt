/*
 * Application entry point that, on creation, records itself as the process-wide instance, builds
 * the music repository and schedules the keep-alive work, in that order; it also supplies
 * WorkManager's configuration.
 */
package pl.dornedex.dss.music

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import pl.dornedex.dss.music.data.MusicRepository
import pl.dornedex.dss.music.sync.KeepAliveWorker

class DssMusicApp : Application(), Configuration.Provider {

    lateinit var repository: MusicRepository
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        repository = MusicRepository.get(this)
        KeepAliveWorker.enqueue(this)
    }

    /** WorkManager initialises on demand from this, the same way on a device and in tests. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        @Volatile private lateinit var instance: DssMusicApp
        // Throws if called before onCreate has assigned instance.
        fun getInstance(): DssMusicApp = instance
    }
}
