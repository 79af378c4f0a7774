package es.lorrarex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

/**
 * The job scheduler's part for JobIntentService, which Robolectric does not run: the work the app
 * enqueues is kept here, and Host.idle() hands each one to its service's onHandleWork.
 */
@Implements(JobIntentService.class)
public class HostJobs extends ShadowService {

    static final List<Intent> queue = new ArrayList<>();

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        queue.add(new Intent(work).setComponent(component));
    }
}
