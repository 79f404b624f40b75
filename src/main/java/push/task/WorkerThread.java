/*
 * Runs one message request off the calling thread. The constructor stores the facade, request,
 * tag, config, key and monitor, and run passes them unchanged to the facade's sendRequest. The
 * monitor is told of success only after sendRequest returns normally; a PushException ends the
 * thread without that call.
 */
package push.task;

import push.exception.PushException;
import push.monitor.ProgressMonitor;
import push.request.MessageRequest;
import push.request.PushRequest;

class WorkerThread extends Thread {

    final TaskFacade facade;
    private final String key;
    private final MessageRequest messageRequest;
    private final PushRequest config;
    private final ProgressMonitor progressMonitor;
    private final String tag;

    WorkerThread(TaskFacade taskFacade, String name,
                 MessageRequest messageRequest, String tag, PushRequest config, String key,
                 ProgressMonitor progressMonitor) {
        super(name);
        facade = taskFacade;
        this.messageRequest = messageRequest;
        this.tag = tag;
        this.config = config;
        this.key = key;
        this.progressMonitor = progressMonitor;
    }

    @Override
    public void run() {
        try {
            facade.sendRequest(messageRequest, tag, config, key, progressMonitor);
            progressMonitor.endProgressMonitorSuccess();
        } catch (PushException pushException) {
        }
    }

}
