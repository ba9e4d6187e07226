package world.reh.library

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * The periodic job that Updates.initialize schedules: it runs Updates.check, which notifies.
 */
class UpdateJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Updates.check(this) { _, _ -> jobFinished(params, false) }
        return true
    }

    override fun onStopJob(params: JobParameters) = true
}
