package net.evvemex.ima;

import appKit.task.Job_queue;

import java.io.File;
import java.io.IOException;

/**
 * The application's persistent job queue: jobs (such as sending a sealed contract) are kept in
 * jobs.queue of the local app data directory until the worker has run them, so a job added
 * before the program ends runs at the next start.
 */
public class IMA_job_queue extends Job_queue
{
    public static final String FILE_NAME = "jobs.queue";

    public IMA_job_queue(IMA_app_advisor advisor) throws IOException
    {
        super(new File(advisor.getUserData().getLocalAppData(), FILE_NAME));
    }
}
