package com.soldazo.smsgateway

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.concurrent.thread

/**
 * Vigilante periódico por JobScheduler: cada corrida ejecuta
 * [WatchdogCheck.tick]. El job es persistido, así que sobrevive al
 * reinicio del sistema.
 */
class WatchdogJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        // The tick runs off the main thread; true keeps the job open until jobFinished.
        thread { try { WatchdogCheck.tick(applicationContext) } finally { jobFinished(params, false) } }
        return true
    }

    /**
     * The stopped run is not retried.
     */
    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        const val JOB_ID = 7002
        // 15 minutos
        const val PERIOD_MS = 15L * 60 * 1000

        fun schedule(ctx: Context) {
            try {
                val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val f = js.getPendingJob(JOB_ID)
                // ya armado con la misma configuración: no tocar
                if (f != null && f.isPeriodic && f.intervalMillis == PERIOD_MS && f.isPersisted) return
                val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, WatchdogJobService::class.java))
                    .setPeriodic(PERIOD_MS)
                    .setPersisted(true) // cruza reinicio del sistema
                    .build()
                // Errors are swallowed, so a failed schedule leaves no job.
                js.schedule(job)
            } catch (e: Exception) { /* no crítico */ }
        }

        fun cancel(ctx: Context) {
            try {
                val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                js.cancel(JOB_ID)
            } catch (e: Exception) { /* no crítico */ }
        }
    }
}
